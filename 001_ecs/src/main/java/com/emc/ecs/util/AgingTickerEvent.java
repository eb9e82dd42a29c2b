/*
 * An event carrying a time delta, numbered from one static counter shared by all instances, so
 * each gets its own id for its string form.
 */
package com.emc.ecs.util;

import java.util.concurrent.atomic.AtomicLong;

public class AgingTickerEvent
{

    public AgingTickerEvent(long delta)
    {
        this.delta = delta;
        this.id = COUNTER.getAndIncrement();
    }

    private final long id;

    private static AtomicLong COUNTER = new AtomicLong(0);

    public long getDelta()
    {
        return delta;
    }

    long delta = 0;

    @Override
    public String toString()
    {
        return String.format("%s-%d (d = %s)", getClass().getSimpleName(), id, delta);
    }
}
