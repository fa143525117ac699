/*
 * A serializable pair of a request count and a period in milliseconds that describes one rate
 * limit. Two limits are equal when both values match.
 */
package com.garletia.mule.throttling.builder;

import java.io.Serializable;

public class RateLimit implements Serializable {
	
	private static final long serialVersionUID = 3999845246388006707L;
	
	private long maximumRequestsPerPeriod;
	private long timePeriodMillis;

	public long getMaximumRequestsPerPeriod() {
		return maximumRequestsPerPeriod;
	}
	public long getTimePeriodMillis() {
		return timePeriodMillis;
	}
	public void setMaximumRequestsPerPeriod(long maximumRequestsPerPeriod) {
		this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
	}
	public void setTimePeriodMillis(long timePeriodMillis) {
		this.timePeriodMillis = timePeriodMillis;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RateLimit rateLimit = (RateLimit) o;

		if (maximumRequestsPerPeriod != rateLimit.maximumRequestsPerPeriod) return false;
		return timePeriodMillis == rateLimit.timePeriodMillis;

	}

	@Override
	public int hashCode() {
		// Folds each long into an int the way Long.hashCode does, then combines the two results
		// with the multiplier 31.
		int result = (int) (maximumRequestsPerPeriod ^ (maximumRequestsPerPeriod >>> 32));
		result = 31 * result + (int) (timePeriodMillis ^ (timePeriodMillis >>> 32));
		return result;
	}
}
