/*
 * Wraps a function as a Runnable for scheduled pools. A null function makes each run a no-op, and
 * a RuntimeException from the function is logged with the current thread name instead of escaping
 * the run.
 */
package com.lc.extension.async.thread;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizRunnable implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(BizRunnable.class);
    private final Function<Void, Void> execution;

    public BizRunnable(Function<Void, Void> execution) {
        this.execution = execution;
    }
    @Override
    public void run() {
        if (execution ==  null) {
            return;
        }
        try {
            execution.apply(null);
        } catch (RuntimeException e) {
            // 异常抛出会令定时任务不再执行
            LOGGER.warn("{} - Scheduled run failure", Thread.currentThread().getName(), e);
        }
    }
}
