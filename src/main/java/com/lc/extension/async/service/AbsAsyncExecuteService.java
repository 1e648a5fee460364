/*
 * Template for running one queued record. A unique-handler validator, bounded by the configured
 * parallel count, is checked against the record's bizId. The abstract execute runs only when that
 * check reports no error. Unlike the read path, failures are rethrown wrapped in RuntimeException,
 * and the validator is released in the finally block before the exception leaves the method.
 */
package com.lc.extension.async.service;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.dto.ExecuteParamDTO;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.function.ExecExecution;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.utils.HandlerValidationUtil;
import com.lc.extension.validation.validator.HandlerValidationErrors;
import com.lc.extension.validation.validator.IHandlerValidator;
import com.lc.extension.validation.validator.UniqueHandlerValidation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsAsyncExecuteService implements AsyncExecuteService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecExecution.class);

    @Override
    public void execute(ExecuteParamDTO executeParamDTO, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine, IConcurrentCollectionManager concurrentCollectionManager) {
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerInnerVariableValidator(concurrentCollectionManager, asyncConfig.getParallel(), executeParamDTO.getUniqueHandlerKey(), executeParamDTO.getAction(), null, null);
            // Validates the record's business id rather than the handler key used when building
            // the validator.
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(executeParamDTO.getUeueRecordEntity().getBizId());
            // A validation error skips the record silently, and nothing is thrown to the caller.
            if (null != errors && errors.hasError()) {
                return;
            }

            execute(executeParamDTO, asyncConfig, asyncRedissonEngine);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} - Async biz exec successful", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            catchCompoletion(e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
            finallyCompoletion();
        }
    }

    /**
     * Subclass hook that does the actual work once validation has passed.
     */
    protected abstract void execute(ExecuteParamDTO executeParamDTO, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine);

    /**
     * Wraps the failure so the caller sees it; overriding this hook can swallow the error instead.
     */
    protected void catchCompoletion(Exception e) {
        throw new RuntimeException(e);
    }

    protected void finallyCompoletion() {

    }
}
