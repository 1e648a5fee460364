/*
 * Collects values rejected because their key was already claimed. Any rejected value makes
 * hasError true.
 */
package com.lc.extension.validation.validator;

import java.util.List;

import com.google.common.collect.Lists;

/**
 * 处理器校验错误
 */
public class HandlerValidationErrors {

    /**
     * 未通过校验（处理中）的值
     */
    private final List<String> rejectedValues = Lists.newArrayList();

    public void reject(String value) {
        rejectedValues.add(value);
    }

    public boolean hasError() {
        return !rejectedValues.isEmpty();
    }
}
