/*
 * Performs one exec run. It takes one rate-limiter permit, polls one queued record and takes that
 * record's remaining permits. It then passes the record with config flags to AsyncExecuteService.
 * Any exception is logged as a warning and the run ends; catchCompoletion and finallyCompoletion
 * are protected hooks a subclass can override.
 */
package com.lc.extension.async.function;

import com.lc.extension.Builder;
import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.dto.ExecuteParamDTO;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.service.AsyncExecuteService;
import com.lc.extension.async.utils.JacksonUtil;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.redisson.api.RRateLimiter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费执行函数
 *
 */
public class ExecExecution implements Function<Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecExecution.class);

    protected final String uniqueHandlerKey;
    protected final AsyncConfig asyncConfig;
    protected final AsyncRedissonEngine asyncRedissonEngine;
    protected final AsyncExecuteService asyncExecuteService;
    protected final IConcurrentCollectionManager concurrentCollectionManager;
    protected final ReadRetryExecution readRetryExecution;

    public ExecExecution(String uniqueHandlerKey, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine,
                         AsyncExecuteService asyncExecuteService, IConcurrentCollectionManager concurrentCollectionManager,
                         ReadRetryExecution readRetryExecution) {
        this.uniqueHandlerKey = uniqueHandlerKey;
        this.asyncConfig = asyncConfig;
        this.asyncRedissonEngine = asyncRedissonEngine;
        this.asyncExecuteService = asyncExecuteService;
        this.concurrentCollectionManager = concurrentCollectionManager;
        this.readRetryExecution = readRetryExecution;
    }

    @Override
    public Void apply(Void t) {
        RRateLimiter rateLimiter = null;
        try {
            // getRateLimiter returns null until initRateLimiter has run for this name; the
            // resulting exception lands in the catch below.
            rateLimiter = asyncRedissonEngine.getRateLimiter(
                    new StringBuilder().append(asyncConfig.getApplicationName()).append(".").append(uniqueHandlerKey).append(".").append(AsyncRedissonEngine.WAITING_QUEUE).toString());
            // One permit waits up to tryAcquireTimeoutSeconds; without it the run only logs at
            // debug level and nothing is consumed.
            boolean ticket = rateLimiter.tryAcquire(asyncConfig.getTryAcquireTimeoutSeconds(), TimeUnit.SECONDS);
            if (ticket) {
                // 异步执行逻辑
                QueueRecordEntity data = (QueueRecordEntity) asyncRedissonEngine.consumeBounded(
                        new StringBuilder().append(asyncConfig.getApplicationName()).append(".").append(uniqueHandlerKey).append(".").append(AsyncRedissonEngine.WAITING_QUEUE).toString(),
                        asyncConfig.getBoundedTimeoutSeconds(), TimeUnit.SECONDS);
                // The permit already taken counts toward the record's amount: permitAmount 3 means
                // 2 more are acquired here, and 1 needs none. If the poll timed out, data is null,
                // so this call throws and the catch ends the run.
                long permits = data.getPermitAmount() - 1;
                if (permits > 0) {
                    boolean tickets = rateLimiter.tryAcquire(permits, asyncConfig.getTryAcquireTimeoutSeconds(), TimeUnit.SECONDS);
                    // Without the extra permits, the record is already off the queue, so it goes
                    // to the retry function instead of being executed; the permits already
                    // acquired are not given back.
                    if (!tickets) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("{} - Async biz exec failure by no ticket of {}", Thread.currentThread().getName(), permits);
                        }
                        if (Objects.nonNull(readRetryExecution)) {
                            readRetryExecution.apply(data);
                        }
                        return null;
                    }
                }
                ExecuteParamDTO executeParamDTO = Builder.of(ExecuteParamDTO::new)
                        .with(ExecuteParamDTO::setUniqueHandlerKey, uniqueHandlerKey)
                        .with(ExecuteParamDTO::setQueueDataRemovable, asyncConfig.getQueueDataRemovable())
                        .with(ExecuteParamDTO::setExecRetry, asyncConfig.getExecRetry())
                        .with(ExecuteParamDTO::setUeueRecordEntity, data)
                        .build();
                asyncExecuteService.execute(executeParamDTO, asyncConfig, asyncRedissonEngine, concurrentCollectionManager);
                // The null check only guards the debug log; data is already non-null here because
                // getPermitAmount succeeded.
                if (Objects.nonNull(data) && LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{} - Async biz exec successful by {}", Thread.currentThread().getName(), JacksonUtil.mapper().writeValueAsString(data));
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{} - Async biz exec failure by no ticket", Thread.currentThread().getName());
                }
            }
        } catch (Exception e) {
            // Every exception stops here, so none propagates out of apply into the scheduled pool.
            catchCompoletion(e);
        } finally {
            finallyCompoletion();
        }
        return null;
    }

    protected void catchCompoletion(Exception e) {
        // Logs only the message, not the stack trace.
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("{} - Warning Async biz read of {}", Thread.currentThread().getName(), e.getMessage());
        }
    }

    /**
     * Empty by default; runs after every attempt, including the early return when extra permits
     * are missing.
     */
    protected void finallyCompoletion() {
    }
}
