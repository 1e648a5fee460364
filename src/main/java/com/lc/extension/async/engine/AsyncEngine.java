/*
 * Wires up the async pipeline for one handler key. The constructor settles the queue capacity,
 * then init builds one shared name from the application name and the handler key. It registers a
 * Redisson rate limiter and a bounded queue under that name, then hands four scheduled pools their
 * tasks: read, exec, interrupted and delayed. The limiter and queue are set up before any task is
 * scheduled, because the tasks look them up by that same name.
 */
package com.lc.extension.async.engine;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.function.ExecExecution;
import com.lc.extension.async.function.InterruptedExecution;
import com.lc.extension.async.function.ReadDiffExecution;
import com.lc.extension.async.function.ReadExecution;
import com.lc.extension.async.thread.ScheduledUtil;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * 异步引擎
 *
 */
public class AsyncEngine {
    private final String uniqueHandlerKey;
    private final AsyncConfig asyncConfig;
    private final AsyncRedissonEngine asyncRedissonEngine;
    private final ReadExecution readExecution;
    private final ExecExecution execExecution;
    private final InterruptedExecution interruptedExecution;
    private final ReadDiffExecution readDiffExecution;
    private final Integer boundedCapacity;

    public AsyncEngine(String uniqueHandlerKey, AsyncConfig asyncConfig,
                       AsyncRedissonEngine asyncRedissonEngine, ReadExecution readExecution,
                       ExecExecution execExecution, InterruptedExecution interruptedExecution,
                       ReadDiffExecution readDiffExecution, Integer boundedCapacity) {
        this.uniqueHandlerKey = uniqueHandlerKey;
        this.asyncConfig = asyncConfig;
        this.asyncRedissonEngine = asyncRedissonEngine;
        this.readExecution = readExecution;
        this.execExecution = execExecution;
        this.interruptedExecution = interruptedExecution;
        this.readDiffExecution = readDiffExecution;
        // A null or non-positive argument falls back to the configured capacity: null or 0 gives
        // asyncConfig.getBoundedCapacity(), while 500 stays 500.
        int finalboundedCapacity = Optional.ofNullable(boundedCapacity).orElse(asyncConfig.getBoundedCapacity());
        finalboundedCapacity = finalboundedCapacity <= 0 ? asyncConfig.getBoundedCapacity() : finalboundedCapacity;
        this.boundedCapacity = finalboundedCapacity;

        // Runs inside the constructor, so the limiter and queue exist before the engine is
        // returned.
        init();
    }

    private void init() {
        // For application name app and key k this yields app.k.wq, the same string ExecExecution
        // rebuilds for getRateLimiter and consumeBounded.
        String appName = new StringBuilder()
                .append(asyncConfig.getApplicationName())
                .append(".").append(uniqueHandlerKey)
                .append(".").append(AsyncRedissonEngine.WAITING_QUEUE).toString();
        asyncRedissonEngine.initRateLimiter(appName, asyncConfig.getRate(), asyncConfig.getRateIntervalSeconds());
        asyncRedissonEngine.initBoundedQueue(appName, boundedCapacity, null);
        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(
                1,
                uniqueHandlerKey + "-async-read",
                60,
                asyncConfig.getReadIntervalSeconds(),
                TimeUnit.SECONDS,
                readExecution);
        // Only the exec pool takes its first argument from config (execCoreSize); the other three
        // pass 1.
        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(
                asyncConfig.getExecCoreSize(),
                uniqueHandlerKey + "-async-exec",
                60,
                asyncConfig.getExecIntervalSeconds(),
                TimeUnit.SECONDS,
                execExecution);
        // These two tasks use minute units, and their configured intervals are also the look-back
        // spans that InterruptedExecution and ReadDiffExecution subtract from the current time.
        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(
                    1,
                uniqueHandlerKey + "-async-interrupted",
                1,
                asyncConfig.getInterruptedIntervalMinutes(),
                TimeUnit.MINUTES,
                interruptedExecution);

        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(
                1,
                uniqueHandlerKey + "-async-delayed",
                1,
                asyncConfig.getDelayedIntervalMinutes(),
                TimeUnit.MINUTES,
                readDiffExecution);
    }
}
