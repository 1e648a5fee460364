/*
 * Keeps claimed keys in a concurrent set. add returns true only for the first caller of a key
 * until remove frees it, and claims exist only within this JVM.
 */
package com.lc.extension.validation.manager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存并发集合管理（本 JVM 内有效）
 */
public class MemoryConcurrentCollectionManager implements IConcurrentCollectionManager {

    /**
     * 处理中的标识
     */
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(String key) {
        return keys.add(key);
    }

    @Override
    public void remove(String key) {
        keys.remove(key);
    }
}
