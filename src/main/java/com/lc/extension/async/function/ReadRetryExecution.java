/*
 * Callback handed to the publish service together with each queued record. Its apply submits a
 * ReadRetryRunnable for the record to the common scheduled pool and returns at once, without
 * waiting for the runnable.
 */
package com.lc.extension.async.function;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.storage.AsyncStoragePolicy;
import com.lc.extension.async.thread.ReadRetryRunnable;
import com.lc.extension.async.thread.ScheduledUtil;

import java.util.function.Function;

public class ReadRetryExecution implements Function<Object, Void> {
    protected final AsyncConfig asyncConfig;
    protected final AsyncRedissonEngine asyncRedissonEngine;
    protected final AsyncStoragePolicy asyncStoragePolicy;

    public ReadRetryExecution(AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine, AsyncStoragePolicy asyncStoragePolicy) {
        this.asyncConfig = asyncConfig;
        this.asyncRedissonEngine = asyncRedissonEngine;
        this.asyncStoragePolicy = asyncStoragePolicy;
    }

    @Override
    public Void apply(Object data) {
        // The argument must be a QueueRecordEntity; any other type makes the cast throw
        // ClassCastException before anything is submitted.
        ScheduledUtil.COMMON_POOL.submit(new ReadRetryRunnable(this.asyncConfig, this.asyncStoragePolicy, (QueueRecordEntity)data));
        return null;
    }
}
