package com.lc.extension.async.thread;

import java.util.function.Function;

public class BizRunnable implements Runnable {
    private final Function<Void, Void> execution;

    public BizRunnable(Function<Void, Void> execution) {
        this.execution = execution;
    }
    @Override
    public void run() {
        if (execution ==  null) {
            return;
        }
        execution.apply(null);
    }
}
