// Stand-in for the older-generation host's org.mule.util.queue.QueueConfiguration: called members only.
package org.mule.util.queue;

/** Capacity (0: no limit) and persistence of a queue. */
public class QueueConfiguration {
    private final int capacity;
    private final boolean persistent;
    public QueueConfiguration(int capacity, boolean persistent) { this.capacity = capacity; this.persistent = persistent; }
    public int getCapacity() { return capacity; }
    public boolean isPersistent() { return persistent; }
}
