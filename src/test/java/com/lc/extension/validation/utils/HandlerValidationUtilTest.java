/*
 * Checks validators created by HandlerValidationUtil over one in-memory concurrent collection
 * manager. In sequential mode a value stays held by its first caller until that caller releases
 * it. A refused caller's release leaves the holder's claim in place, and the same value under
 * another action is allowed. In parallel mode the validator never refuses.
 */
package com.lc.extension.validation.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.manager.MemoryConcurrentCollectionManager;
import com.lc.extension.validation.validator.IHandlerValidator;
import com.lc.extension.validation.validator.UniqueHandlerValidation;

import org.junit.jupiter.api.Test;

class HandlerValidationUtilTest {

    /**
     * JUnit creates a new test instance for each test method, so claims in this manager do not
     * carry over between tests.
     */
    private final IConcurrentCollectionManager manager = new MemoryConcurrentCollectionManager();

    /**
     * Each call builds a new validator for handler "handler". The last two arguments are null.
     */
    private IHandlerValidator<UniqueHandlerValidation> validator(boolean parallel, String action) {
        return HandlerValidationUtil.createUniqueHandlerInnerVariableValidator(manager, parallel, "handler", action, null, null);
    }

    @Test
    void sequentialModeLetsOneCallerHoldAValueUntilItIsReleased() {
        IHandlerValidator<UniqueHandlerValidation> holder = validator(false, "read");
        assertFalse(holder.validate("handler").hasError());

        IHandlerValidator<UniqueHandlerValidation> refused = validator(false, "read");
        assertTrue(refused.validate(new String[]{"handler"}).hasError());
        // the refused caller releases in its finally block too, without freeing the holder's claim
        HandlerValidationUtil.processAfterInvoke(refused);
        assertTrue(validator(false, "read").validate("handler").hasError());

        // The "exec" action is accepted while "read" is held, so claims are kept separately per
        // action.
        IHandlerValidator<UniqueHandlerValidation> otherAction = validator(false, "exec");
        assertFalse(otherAction.validate("handler").hasError());
        HandlerValidationUtil.processAfterInvoke(otherAction);

        HandlerValidationUtil.processAfterInvoke(holder);
        // A null validator is accepted without error. After the holder's release a new "read"
        // validation succeeds.
        HandlerValidationUtil.processAfterInvoke(null);
        assertFalse(validator(false, "read").validate("handler").hasError());
    }

    @Test
    void parallelModeNeverRefuses() {
        // Two overlapping claims on the same value both pass, and neither is released.
        assertFalse(validator(true, "read").validate("handler").hasError());
        assertFalse(validator(true, "read").validate("handler").hasError());
    }
}
