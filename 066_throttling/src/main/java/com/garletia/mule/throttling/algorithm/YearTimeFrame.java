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
        nextYear.add(Calendar.YEAR, 1);
        // Setting the day of year to 0 lets Calendar roll back to the last day of the previous
        // year. Minutes and seconds are not cleared.
        nextYear.set(Calendar.DAY_OF_YEAR, 0);
        nextYear.set(Calendar.HOUR_OF_DAY, 0);
        nextYear.set(Calendar.MILLISECOND, 0);
        return nextYear.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

}
