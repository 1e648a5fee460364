/*
 * Runs one read cycle for a handler key. A unique-handler validator, bounded by the configured
 * parallel count, decides whether the cycle runs or is skipped. If it runs, publish builds a time
 * window from a Redis timestamp and hands the window to the publish service. The service applies a
 * SetTimestampExecution after loading, which moves the stored timestamp forward. Exceptions are
 * logged at warn level and swallowed, and two protected hooks let subclasses change the error and
 * cleanup steps.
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

import org.redisson.api.RAtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadExecution implements Function<Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadExecution.class);
    protected final String uniqueHandlerKey;
    protected final String action;
    protected final AsyncConfig asyncConfig;
    protected final IConcurrentCollectionManager concurrentCollectionManager;
    protected final AsyncRedissonEngine asyncRedissonEngine;
    protected final ReadRetryExecution readRetryExecution;
    protected final AsyncPublishService asyncPublishService;

    public ReadExecution(String uniqueHandlerKey, String action, AsyncConfig asyncConfig,
                         IConcurrentCollectionManager concurrentCollectionManager,
                         AsyncRedissonEngine asyncRedissonEngine,
                         ReadRetryExecution readRetryExecution,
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
        // Declared outside the try so the finally block can reach it; it is still null if creating
        // the validator throws.
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerInnerVariableValidator(this.concurrentCollectionManager, this.asyncConfig.getParallel(), this.uniqueHandlerKey, this.action, null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(this.uniqueHandlerKey);
            // Any validation error ends the cycle with no log and no publish, while the finally
            // block still runs.
            if (null != errors && errors.hasError()) {
                return null;
            }
            // Captured once, so the same instant is both the window end and the value later
            // written back as the new read timestamp.
            Date current = new Date();
            publish(current);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} - Async biz read successful", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            catchCompoletion(e);
            return null;
        } finally {
            // Runs on every exit, including the early return and the caught exception, and the
            // subclass hook runs after it.
            HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
            finallyCompoletion();
        }
        return null;
    }

    protected void publish(Date current) {
        // The counter key is applicationName.uniqueHandlerKey followed by the READ_TIMESTAMP
        // constant, so each application and handler keeps its own last read time in epoch
        // milliseconds.
        RAtomicLong readTimestamp = this.asyncRedissonEngine.getSize(this.asyncConfig.getApplicationName() + "." + this.uniqueHandlerKey + "." + AsyncRedissonEngine.READ_TIMESTAMP);
        long readTimestampValue = readTimestamp.get();
        Date last = null;
        // Zero means no read time has been stored yet; start then stays null, and the publish
        // service logs only the end of the window.
        if (readTimestampValue > 0L) {
            last = new Date(readTimestampValue);
            // Moving the start back makes this window overlap the previous one: a stored
            // 10:00:05.000 with a 5000 ms offset gives a start of 10:00:00.000.
            last = DateUtil.offsetMillisecond(last, -this.asyncConfig.getReadOffsetMs().intValue()).toJdkDate();
        }
        // The timestamp callback is passed along rather than applied here, so the stored time
        // changes only when the publish service runs it.
        PublishParamDTO publishParamDTO = Builder.of(PublishParamDTO::new)
                .with(PublishParamDTO::setUniqueHandlerKey, this.uniqueHandlerKey)
                .with(PublishParamDTO::setLogInfo, this.action)
                .with(PublishParamDTO::setReadSize, this.asyncConfig.getReadSize())
                .with(PublishParamDTO::setSetTimestampExecution, new SetTimestampExecution(readTimestamp, current))
                .with(PublishParamDTO::setReadRetryExecution, this.readRetryExecution)
                .with(PublishParamDTO::setStart, last)
                .with(PublishParamDTO::setEnd, current)
                .build();
        this.asyncPublishService.publish(publishParamDTO, this.asyncConfig, this.asyncRedissonEngine);
    }

    /**
     * Logs only the message and swallows the failure, so apply still returns null; a subclass can
     * override this to rethrow.
     */
    protected void catchCompoletion(Exception e) {
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("{} - Warning Async biz read of {}", Thread.currentThread().getName(), e.getMessage());
        }
    }

    /**
     * Empty hook that runs last in the finally block of apply.
     */
    protected void finallyCompoletion() {

    }
}
