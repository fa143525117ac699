/*
 * Treats each calendar month in the default time zone as a frame, starting from the month the
 * object is created in; the first check after the month changes returns false and moves the stored
 * month forward by one, and timeUntilNextTimeFrame counts down to the first instant of the next
 * month.
 */
package com.garletia.mule.throttling.algorithm;

import java.util.Calendar;

public class MonthTimeFrame implements TimeFrame
{

    private final Calendar renewalDate = Calendar.getInstance();

    public boolean isCurrentTimeInsideTimeFrame()
    {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.MONTH) != renewalDate.get(Calendar.MONTH) ||
            now.get(Calendar.YEAR) != renewalDate.get(Calendar.YEAR))
        {
            renewalDate.add(Calendar.MONTH, 1);
            return false;
        }
        return true;
    }

    @Override
    public long timeUntilNextTimeFrame()
    {
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // Day 1 at midnight of the following month, so this lands at the start of the next
        // month.
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.set(Calendar.HOUR_OF_DAY, 0);
        nextMonth.set(Calendar.MINUTE, 0);
        nextMonth.set(Calendar.SECOND, 0);
        nextMonth.set(Calendar.MILLISECOND, 0);
        return nextMonth.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }
}
