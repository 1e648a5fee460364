/*
 * Provides thread factories, a shared executor and helpers that start fixed-delay schedules
 * wrapping a function in BizRunnable. Each overload builds its own ScheduledThreadPoolExecutor
 * with corePoolSize threads. It turns a negative delay into 1 and a null unit into minutes, then
 * schedules corePoolSize copies of the same task. The overloads differ only in where the thread
 * factory comes from.
 */
package com.lc.extension.async.thread;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class ScheduledUtil {

    public static final String DEFAULT_THREAD_GROUP_NAME = "lc-thread";

    /**
     * Core size is twice the processor count, with up to 1024 threads; extra idle threads end
     * after 60 seconds. The SynchronousQueue holds no tasks, so each submission needs a free or
     * new thread and is rejected once 1024 are busy.
     */
    public static final ThreadPoolExecutor COMMON_POOL = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors()*2, 1024, 60, TimeUnit.SECONDS, new SynchronousQueue<>());

    public static ThreadFactory getThreadFactory(String threadGroupName){
        // A null or blank name falls back to the default group name.
        if(StringUtils.isBlank(threadGroupName)){
            return getThreadFactory();
        }
        return new BizThreadFactory(threadGroupName);
    }

    public static ThreadFactory getThreadFactory(){
        return new BizThreadFactory(DEFAULT_THREAD_GROUP_NAME);
    }

    public static void createAndRunningScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory,  long delay, long period, TimeUnit timeUnit, Function<Void, Void> execution) {
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory);
        // With delay -5 and a null unit, the first run starts after 1 minute. The period must be
        // positive, or scheduleWithFixedDelay throws IllegalArgumentException.
        delay = delay < 0 ? 1 : delay;
        timeUnit = timeUnit == null ? TimeUnit.MINUTES : timeUnit;
        // With corePoolSize 2, two identical tasks are scheduled, so the function may run on two
        // threads at once.
        for(int idx = 0; idx < corePoolSize; idx++){
            pool.scheduleWithFixedDelay(new BizRunnable(execution), delay, period, timeUnit);
        }
    }

    public static void createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadGroupName,  long delay, long period, TimeUnit timeUnit, Function<Void, Void> execution){
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(corePoolSize, ScheduledUtil.getThreadFactory(threadGroupName));
        delay = delay < 0 ? 1 : delay;
        timeUnit = timeUnit == null ? TimeUnit.MINUTES : timeUnit;
        for(int idx = 0; idx < corePoolSize; idx++){
            pool.scheduleWithFixedDelay(new BizRunnable(execution), delay, period, timeUnit);
        }
    }

    public static void createAndRunningScheduledThreadPoolExecutor(int corePoolSize, long delay, long period, TimeUnit timeUnit, Function<Void, Void> execution) {
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(corePoolSize, ScheduledUtil.getThreadFactory());
        delay = delay < 0 ? 1 : delay;
        timeUnit = timeUnit == null ? TimeUnit.MINUTES : timeUnit;
        for(int idx = 0; idx < corePoolSize; idx++){
            pool.scheduleWithFixedDelay(new BizRunnable(execution), delay, period, timeUnit);
        }
    }
}
