/*
 * Gives the Clock base class the current system time as a Joda DateTime.
 */
package com.garletia.mule.throttling.v2.time.clock;

import org.joda.time.DateTime;

public class SystemClock extends Clock
{
    @Override
    protected DateTime currentTime()
    {
        return new DateTime(System.currentTimeMillis());
    }

}
