/*
 * In sequential mode, validate claims one key per value in the shared manager and remembers each
 * claim so processAfterInvoke releases exactly those keys. Values whose key is already held become
 * errors. Parallel mode claims nothing.
 */
package com.lc.extension.validation.validator;

import com.google.common.collect.Lists;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;

import java.util.List;

/**
 * 唯一处理器校验器（内部变量）：顺序模式下，同一值在本 JVM 内同时只允许一个调用方处理；并发模式下不做限制
 */
public class UniqueHandlerInnerVariableValidator implements IHandlerValidator<UniqueHandlerValidation> {

    /**
     * 并发集合管理
     */
    private final IConcurrentCollectionManager concurrentCollectionManager;

    /**
     * 并发模式 true:并发 false:顺序
     */
    private final Boolean parallel;

    /**
     * 校验规则
     */
    private final UniqueHandlerValidation validation;

    /**
     * 本校验器占用的标识
     */
    private final List<String> claimedKeys = Lists.newArrayList();

    public UniqueHandlerInnerVariableValidator(IConcurrentCollectionManager concurrentCollectionManager, Boolean parallel,
                                               UniqueHandlerValidation validation) {
        this.concurrentCollectionManager = concurrentCollectionManager;
        this.parallel = parallel;
        this.validation = validation;
    }

    @Override
    public HandlerValidationErrors validate(String... values) {
        HandlerValidationErrors errors = new HandlerValidationErrors();
        // A null parallel counts as sequential, since only Boolean.TRUE skips the checks.
        if (Boolean.TRUE.equals(parallel)) {
            return errors;
        }
        for (String value : values) {
            String key = validation.key(value);
            // The check and the claim happen in one add, so two callers cannot both win a key.
            // With values a and b where b is held elsewhere, a stays claimed even though errors is
            // non-empty.
            if (concurrentCollectionManager.add(key)) {
                claimedKeys.add(key);
            } else {
                errors.reject(value);
            }
        }
        return errors;
    }

    @Override
    public void processAfterInvoke() {
        // Releases only the keys this instance claimed, never keys held by others. Clearing the
        // list makes a second call a no-op.
        claimedKeys.forEach(concurrentCollectionManager::remove);
        claimedKeys.clear();
    }
}
