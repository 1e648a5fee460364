/*
 * Deferred write of a fixed read time: apply stores the instant captured at construction, not the
 * time of the call, into the shared Redis counter.
 */
package com.lc.extension.async.function;

import java.util.Date;
import java.util.function.Function;

import org.redisson.api.RAtomicLong;

public class SetTimestampExecution implements Function<Void, Void> {
    private final RAtomicLong readTimestamp;
    private final Date current;

    public SetTimestampExecution(RAtomicLong readTimestamp, Date current) {
        this.readTimestamp = readTimestamp;
        this.current = current;
    }

    @Override
    public Void apply(Void t) {
        this.readTimestamp.set(this.current.getTime());
        return null;
    }
}
