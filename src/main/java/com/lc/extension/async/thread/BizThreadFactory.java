/*
 * Names each new thread after the group name plus a counter that starts at 1, for example
 * "group-1", then "group-2". The atomic counter keeps numbers unique when threads are requested
 * concurrently.
 */
package com.lc.extension.async.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 业务线程工厂，线程以线程组名称命名
 */
public class BizThreadFactory implements ThreadFactory {

    /**
     * 线程组名称
     */
    private final String threadGroupName;

    /**
     * 线程序号
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public BizThreadFactory(String threadGroupName) {
        this.threadGroupName = threadGroupName;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, threadGroupName + "-" + threadNumber.getAndIncrement());
    }
}
