/*
 * Immutable pair of periods, an initial delay and a frequency. It can be built only through the
 * static factories because the constructor is private. Equality and hash code compare both
 * periods, so both must be non-null for those methods to work.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.configuration;

import com.garletia.mule.runtime.gw.api.time.period.Period;

public class SchedulingConfiguration
{

    private final Period delay;
    private final Period frequency;

    private SchedulingConfiguration(final Period delay, final Period frequency)
    {
        this.delay = delay;
        this.frequency = frequency;
    }

    public static SchedulingConfiguration configuration(final Period delay, final Period frequency)
    {
        return new SchedulingConfiguration(delay, frequency);
    }

    public static SchedulingConfiguration configuration(final Period delay)
    {
        // With a zero-millisecond frequency, two configurations made with the same delay through
        // this factory compare equal.
        return new SchedulingConfiguration(delay, Period.millis(0L));
    }

    public Period delay()
    {
        return delay;
    }

    public Period frequency()
    {
        return frequency;
    }

    @Override
    public String toString()
    {
        return "SchedulingConfiguration{" +
                "delay=" + delay +
                ", frequency=" + frequency +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof SchedulingConfiguration))
        {
            return false;
        }

        SchedulingConfiguration that = (SchedulingConfiguration) o;

        if (!delay.equals(that.delay))
        {
            return false;
        }
        return frequency.equals(that.frequency);
    }

    @Override
    public int hashCode()
    {
        // Combines the delay and frequency hashes with the multiplier 31, using the same two
        // fields that equals compares.
        int result = delay.hashCode();
        result = 31 * result + frequency.hashCode();
        return result;
    }

}
