/*
 * A time window with a fixed start and an inclusive end, checked against an injected clock. Once
 * the clock leaves the window, next() builds a new window aligned to the same period grid as this
 * start, so consecutive windows stay aligned to that grid.
 */
package com.garletia.mule.throttling.v2.time.frame;

import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.time.clock.Clock;

import org.joda.time.DateTime;

public class FixedTimeFrame implements TimeFrame {

	private final Clock clock;
	private final Period period;
	private final DateTime startTime;
	private final DateTime endTime;

	public FixedTimeFrame(final Clock clock, final DateTime startTime, final Period period) {
		this.clock = clock;
		this.period = period;
		this.startTime = startTime;
		// Subtracting 1 makes the end inclusive: start 0 and period 1000 give end 999, so the
		// following frame can start at 1000 without overlap.
		this.endTime = startTime.plus(period.getDurationTimeInMillis() - 1);
	}

	@Override
	public boolean hasFinished() {
		final DateTime now = clock.now();
		// Both the start and end instants count as inside, so the frame is finished only strictly
		// before start or strictly after end.
		return !inRange(now) && !isBorder(now);
	}

	private boolean isBorder(final DateTime time) {
		return time.equals(startTime) || time.equals(endTime);
	}

	protected boolean inRange(final DateTime time) {
		return time.isAfter(startTime) && time.isBefore(endTime);
	}

	@Override
	public long timeUntilNextTimeFrame() {
		final long remainingTime = endTime.getMillis() - clock.now().getMillis();
		return remainingTime > 0 ? remainingTime : 0;
	}

	@Override
	public long getTimeFrameInMillis() {
		return period.getDurationTimeInMillis();
	}

	@Override
	public TimeFrame next() {
		// A new frame is built whenever the clock is outside the window, including before its
		// start.
		if (!hasFinished())
		{
			return this;
		}
		return new FixedTimeFrame(clock, nextStartDate(), period);
	}

	@Override
	public DateTime startTime() {
		return startTime;
	}

	@Override
	public boolean contains(final DateTime dateTime) {
		return inRange(dateTime) || isBorder(dateTime);
	}

	public Clock clock() {
		return clock;
	}

	public Period period() {
		return period;
	}

	private DateTime nextStartDate() {
		final long diffStartAndNow = clock.now().getMillis() - startTime.getMillis();
		// startOffset is how far now lies into its period slot. Start 0, period 1000, now 2500:
		// difference 2500, offset 500, next start 2000. Now -300: difference -300, offset 300,
		// next start 0 - 1000 = -1000, the slot holding -300.
		final long startOffset = Math.abs(diffStartAndNow) % period.getDurationTimeInMillis();

		final DateTime nextStartDate;
		if (diffStartAndNow >= 0) {
			nextStartDate = startTime.plus(diffStartAndNow - startOffset);
		} else {
			nextStartDate = startTime.minus(Math.abs(diffStartAndNow) + period.getDurationTimeInMillis() - startOffset);
		}
		return nextStartDate;
	}

	@Override
	public boolean equals(final Object anotherObject) {
		if (anotherObject != null && anotherObject instanceof FixedTimeFrame) {
			final FixedTimeFrame anotherFrame = (FixedTimeFrame) anotherObject;
			return (startTime.equals(anotherFrame.startTime)
					&& endTime.equals(anotherFrame.endTime)
					&& period.equals(anotherFrame.period));
		}
		return false;
	}

	@Override
	public String toString() {
		return "FixedTimeFrame{" +
				" start:" + startTime +
				", end:" + endTime +
				", duration:" + period.getDurationTimeInMillis() +
				", remainingFrame:" + timeUntilNextTimeFrame() +
				'}';
	}
}
