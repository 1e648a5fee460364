/*
 * Builds a key by joining the handler key, the action and the value with dots; handler "h", action
 * "run" and value "42" give "h.run.42".
 */
package com.lc.extension.validation.validator;

/**
 * 唯一处理器校验规则：同一处理器、同一行为下的同一值
 */
public class UniqueHandlerValidation {

    /**
     * 处理器唯一标识
     */
    private final String uniqueHandlerKey;

    /**
     * 任务行为
     */
    private final String action;

    public UniqueHandlerValidation(String uniqueHandlerKey, String action) {
        this.uniqueHandlerKey = uniqueHandlerKey;
        this.action = action;
    }

    /**
     * 值在并发集合中的标识
     */
    public String key(String value) {
        return uniqueHandlerKey + "." + action + "." + value;
    }
}
