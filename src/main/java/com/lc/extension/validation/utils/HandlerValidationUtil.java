/*
 * Two static helpers around the unique-handler validator: one builds a validator whose keys join
 * the handler key, the action and each value, and the other releases what that validator claimed.
 * processAfterInvoke must follow validate; otherwise the keys stay claimed in the shared manager
 * and later validations of the same values are rejected.
 */
package com.lc.extension.validation.utils;

import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.validator.IHandlerValidator;
import com.lc.extension.validation.validator.UniqueHandlerInnerVariableValidator;
import com.lc.extension.validation.validator.UniqueHandlerValidation;

import java.util.Objects;

/**
 * 处理器校验工具
 */
public class HandlerValidationUtil {

    /**
     * 创建唯一处理器校验器（内部变量）
     * @param errorCode 错误编码（内部变量校验不使用）
     * @param errorMessage 错误信息（内部变量校验不使用）
     */
    public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerInnerVariableValidator(
            IConcurrentCollectionManager concurrentCollectionManager, Boolean parallel, String uniqueHandlerKey,
            String action, String errorCode, String errorMessage) {
        return new UniqueHandlerInnerVariableValidator(concurrentCollectionManager, parallel,
                new UniqueHandlerValidation(uniqueHandlerKey, action));
    }

    /**
     * 处理完成后释放校验器占用的值
     */
    public static void processAfterInvoke(IHandlerValidator<?> validator) {
        // A null validator is ignored, so callers can release without checking whether one was
        // created.
        if (Objects.nonNull(validator)) {
            validator.processAfterInvoke();
        }
    }
}
