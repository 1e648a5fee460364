package com.lc.extension.validation.validator;

/**
 * 处理器校验器
 * @param <T> 校验规则
 */
public interface IHandlerValidator<T> {

    /**
     * 校验并占用给定值
     */
    HandlerValidationErrors validate(String... values);

    /**
     * 处理完成后释放校验时占用的值
     */
    void processAfterInvoke();
}
