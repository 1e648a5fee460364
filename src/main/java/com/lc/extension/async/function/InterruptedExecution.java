/*
 * Each run computes a cutoff one interrupted interval back from now. It passes that cutoff, with
 * the configured status and cause, to AsyncStoragePolicy.recoverStatus for this handler's group.
 */
package com.lc.extension.async.function;

import cn.hutool.core.date.DateUtil;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.storage.AsyncStoragePolicy;

import java.util.Date;
import java.util.function.Function;

/**
 * 中断函数
 *
 */
public class InterruptedExecution implements Function<Void, Void> {
    protected final String uniqueHandlerKey;
    protected final AsyncConfig asyncConfig;
    protected final AsyncRedissonEngine asyncRedissonEngine;
    protected final AsyncStoragePolicy asyncStoragePolicy;

    public InterruptedExecution(String uniqueHandlerKey, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine,
                                AsyncStoragePolicy asyncStoragePolicy) {
        this.uniqueHandlerKey = uniqueHandlerKey;
        this.asyncConfig = asyncConfig;
        this.asyncRedissonEngine = asyncRedissonEngine;
        this.asyncStoragePolicy = asyncStoragePolicy;
    }

    @Override
    public Void apply(Void t) {
        Date last = new Date();
        // Example: an interval of 5 at 10:00 gives a cutoff of 09:55; AsyncEngine schedules this
        // task with the same minute interval.
        last = DateUtil.offsetMinute(last, -asyncConfig.getInterruptedIntervalMinutes().intValue());
        // The group argument is the application name plus the key (app.k), without the wq suffix
        // used for the queue and limiter.
        asyncStoragePolicy.recoverStatus(asyncConfig.getApplicationName(), asyncConfig.getApplicationName() + "." + uniqueHandlerKey, last,
                asyncConfig.getInterruptedRecoverStatus(), asyncConfig.getInterruptedRecoverCause());
        return null;
    }

}
