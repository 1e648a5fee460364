/*
 * Runs a delayed publish for one handler. Each run first passes a validation gate built from the
 * handler key, the action and the parallel setting. It then asks AsyncPublishService to publish
 * with an end time one delayed interval, plus an offset, before now and no start time. Failures
 * are logged, and the validator always goes to HandlerValidationUtil.processAfterInvoke
 * afterwards. publish and both hooks are protected, so a subclass can change the window or the
 * hooks.
 */
package com.lc.extension.async.function;

import cn.hutool.core.date.DateUtil;

import com.lc.extension.Builder;
import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.dto.PublishParamDTO;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.service.AsyncPublishService;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.utils.HandlerValidationUtil;
import com.lc.extension.validation.validator.HandlerValidationErrors;
import com.lc.extension.validation.validator.IHandlerValidator;
import com.lc.extension.validation.validator.UniqueHandlerValidation;

import java.util.Date;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 差量读取函数
 *
 */
public class ReadDiffExecution implements Function<Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadDiffExecution.class);

    protected final String uniqueHandlerKey;
    protected final String action;
    protected final AsyncConfig asyncConfig;
    protected final IConcurrentCollectionManager concurrentCollectionManager;
    protected final AsyncRedissonEngine asyncRedissonEngine;
    protected final ReadRetryExecution readRetryExecution;
    protected final AsyncPublishService asyncPublishService;

    public ReadDiffExecution(String uniqueHandlerKey, String action, AsyncConfig asyncConfig,
                             IConcurrentCollectionManager concurrentCollectionManager,
                             AsyncRedissonEngine asyncRedissonEngine, ReadRetryExecution readRetryExecution,
                             AsyncPublishService asyncPublishService) {
        this.uniqueHandlerKey = uniqueHandlerKey;
        this.action = action;
        this.asyncConfig = asyncConfig;
        this.concurrentCollectionManager = concurrentCollectionManager;
        this.asyncRedissonEngine = asyncRedissonEngine;
        this.readRetryExecution = readRetryExecution;
        this.asyncPublishService = asyncPublishService;
    }

    @Override
    public Void apply(Void t) {
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
            // Created inside the try, so if this call throws, the validator stays null and
            // processAfterInvoke receives null.
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerInnerVariableValidator(
                    concurrentCollectionManager, asyncConfig.getParallel(), uniqueHandlerKey, action, null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[]{uniqueHandlerKey});
            // A reported error skips the publish silently; the finally block still runs.
            if (null != errors && errors.hasError()) {
                return null;
            }
            //差量时间间隔内的业务读取
            Date current = new Date();
            publish(current);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} - Async biz read diff successful", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            catchCompoletion(e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
            finallyCompoletion();
        }
        return null;
    }

    protected void publish(Date current) {
        // last is never assigned, so the DTO's start is always null and only the end is computed.
        Date last = null;

            // The end trails now by delayedIntervalMinutes, then delayedOffsetMs is added: at
            // 10:00:00.000 with 5 minutes and 2000 ms the end is 09:55:02.000. toJdkDate turns
            // hutool's DateTime back into a plain Date.
            current = DateUtil.offsetMinute(current, -asyncConfig.getDelayedIntervalMinutes().intValue()).toJdkDate();
            current = DateUtil.offsetMillisecond(current, asyncConfig.getDelayedOffsetMs()).toJdkDate();

            PublishParamDTO publishParamDTO = Builder.of(PublishParamDTO::new)
                    .with(PublishParamDTO::setUniqueHandlerKey, uniqueHandlerKey)
                    .with(PublishParamDTO::setLogInfo, action)
                    .with(PublishParamDTO::setReadSize, asyncConfig.getDelayedSize())
                    .with(PublishParamDTO::setReadRetryExecution, readRetryExecution)
                    .with(PublishParamDTO::setStart, last)
                    .with(PublishParamDTO::setEnd, current)
                    .build();
            asyncPublishService.publish(publishParamDTO, asyncConfig, asyncRedissonEngine);
    }

    /**
     * As in the exec run, only the exception message is logged.
     */
    protected void catchCompoletion(Exception e) {
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("{} - Warning Async biz read diff of {}", Thread.currentThread().getName(), e.getMessage());
        }
    }

    /**
     * Empty hook; runs after processAfterInvoke on every run.
     */
    protected void finallyCompoletion() {
    }

}
