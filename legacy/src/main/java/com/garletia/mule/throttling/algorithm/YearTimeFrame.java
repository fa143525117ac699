package com.garletia.mule.throttling.algorithm;

import java.util.Calendar;

/**
 * Class that represents a yearly time frame. It's renewal date is the 1st of January of each year.
 *
 */
public class YearTimeFrame implements TimeFrame {

    /**
     * Holds the year currently being counted, starting from the year of construction.
     */
    private final Calendar renewalDate = Calendar.getInstance();

    @Override
    public boolean isCurrentTimeInsideTimeFrame() {
        // Only the year number is compared. Month and day play no part.
        Calendar now = Calendar.getInstance();
        // Outside the tracked year, the tracked year moves forward by exactly one and false is
        // returned. After a gap of several years, each call advances it by only one more year.
        if (now.get(Calendar.YEAR) == renewalDate.get(Calendar.YEAR)) {
            return true;
        }
        renewalDate.add(Calendar.YEAR, 1);
        return false;
    }

    @Override
    public long timeUntilNextTimeFrame() {
        Calendar nextYear = Calendar.getInstance();
        // The year is added before the day of year is reset, so the target is the coming 1 January
        // even in late December.
        nextYear.add(Calendar.YEAR, 1);
        // Setting the day of year to 1 moves to the first day of the next year, at midnight.
        nextYear.set(Calendar.DAY_OF_YEAR, 1);
        nextYear.set(Calendar.HOUR_OF_DAY, 0);
        nextYear.set(Calendar.MINUTE, 0);
        nextYear.set(Calendar.SECOND, 0);
        nextYear.set(Calendar.MILLISECOND, 0);
        return nextYear.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

}
