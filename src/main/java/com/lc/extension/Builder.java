/*
 * Creates one object through the supplier, then applies each setter and value pair to that same
 * instance in call order. build returns that instance without copying it.
 */
package com.lc.extension;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 通用对象构建器
 */
public class Builder<T> {

    /**
     * 构建中的对象
     */
    private final T instance;

    private Builder(T instance) {
        this.instance = instance;
    }

    public static <T> Builder<T> of(Supplier<T> instantiator) {
        return new Builder<>(instantiator.get());
    }

    public <V> Builder<T> with(BiConsumer<T, V> setter, V value) {
        setter.accept(instance, value);
        return this;
    }

    public T build() {
        return instance;
    }
}
