/*
 * Turns a record into a background retry: apply casts the argument to QueueRecordEntity, submits
 * an ExecRetryRunnable for it to the shared ScheduledUtil.COMMON_POOL and returns at once without
 * waiting for it.
 */
package com.lc.extension.async.function;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.storage.AsyncStoragePolicy;
import com.lc.extension.async.thread.ExecRetryRunnable;
import com.lc.extension.async.thread.ScheduledUtil;

import java.util.function.Function;

/**
 * 执行重试函数
 *
 */
public class ExecRetryExecution implements Function<Object, Void>{
    protected final AsyncConfig asyncConfig;
    protected final AsyncRedissonEngine asyncRedissonEngine;
    protected final AsyncStoragePolicy asyncStoragePolicy;

    public ExecRetryExecution(AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine, AsyncStoragePolicy asyncStoragePolicy) {
        this.asyncConfig = asyncConfig;
        this.asyncRedissonEngine = asyncRedissonEngine;
        this.asyncStoragePolicy = asyncStoragePolicy;
    }

    @Override
    public Void apply(Object data) {
        // An argument of another type throws ClassCastException here, before anything is
        // submitted.
        ScheduledUtil.COMMON_POOL.submit(new ExecRetryRunnable(asyncConfig, asyncStoragePolicy, (QueueRecordEntity) data));
        return null;
    }
}
