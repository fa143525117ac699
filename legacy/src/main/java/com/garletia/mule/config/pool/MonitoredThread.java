/*
 * Thread subclass carrying a per-thread timing record that a pool executor fills around each task:
 * init stamps the start, process stamps the end, and clear resets both to -1 for the next task.
 */
package com.garletia.mule.config.pool;

public class MonitoredThread extends Thread {

    public Stats stats = new Stats();

    public MonitoredThread(Runnable runnable) {
        super(runnable);
    }

    public class Stats {
        public long startTime = -1;
        public long endTime = -1;

        public void clear() {
            startTime = -1;
            endTime = -1;
        }

        public void init() {
            startTime = System.nanoTime();
            endTime = -1;
        }

        public Stats process() {
            this.endTime = System.nanoTime();
            return this;
        }

        /**
         * Returns -1 while either stamp is missing; otherwise elapsed nanoseconds, e.g. 3,000,000
         * for a 3 ms task.
         */
        public long getTotalTimeNanos() {
            if (startTime != -1 && endTime != -1) {
                return endTime - startTime;
            }
            return -1;
        }

        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Stats");
            // Dividing nanoseconds by 1,000,000 gives milliseconds, so 2,500,000 ns prints 2.50.
            sb.append("{totalTime=").append(String.format("%.2f",  ((float) this.getTotalTimeNanos() / 1000000)));
            sb.append(", startTime=").append(startTime);
            sb.append(", endTime=").append(endTime);
            sb.append('}');
            return sb.toString();
        }
    }
}
