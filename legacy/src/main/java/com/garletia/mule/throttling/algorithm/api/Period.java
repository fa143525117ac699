package com.garletia.mule.throttling.algorithm.api;

import java.io.Serializable;

/**
 * Interface that defined a period of time
 *
 */
public interface Period extends Serializable {

    /**
     * These are one hour, one day and seven days in milliseconds.
     */
    int HOUR_TIME_IN_MILLIS = 3600000;
    int DAY_TIME_IN_MILLIS = 86400000;
    int WEEK_TIME_IN_MILLIS = 604800000;

    Period HOUR = new Period() {
        @Override
        public long getDurationTimeInMillis() {
            return HOUR_TIME_IN_MILLIS;
        }
    };
    Period DAY = new Period() {
        @Override
        public long getDurationTimeInMillis() {
            return DAY_TIME_IN_MILLIS;
        }
    };
    Period WEEK = new Period() {
        @Override
        public long getDurationTimeInMillis() {
            return WEEK_TIME_IN_MILLIS;
        }
    };
    Period MONTH = new Period() {
        @Override
        public long getDurationTimeInMillis() {
            // Long arithmetic is used, because 30 or 365 days in milliseconds overflows int.
            return 30L * Period.DAY_TIME_IN_MILLIS;
        }
    };
    Period YEAR = new Period() {
        @Override
        public long getDurationTimeInMillis() {
            return 365L * Period.DAY_TIME_IN_MILLIS;
        }
    };

    /**
     * Returns the time in millis of the period.
     * Note that if you create your own implementation of this pattern, each time this method is invoked the result must be the same.
     *
     * @return the duration of the Period in millis.
     */
    long getDurationTimeInMillis();

}
