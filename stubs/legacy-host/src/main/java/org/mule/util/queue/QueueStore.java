// Stand-in for the older-generation host's org.mule.util.queue.QueueStore: called members only.
package org.mule.util.queue;

import java.io.Serializable;

public interface QueueStore {
    String getName();
    void putNow(Serializable o) throws InterruptedException;
    boolean offer(Serializable o, int room, long timeout) throws InterruptedException;
    Serializable poll(long timeout) throws InterruptedException;
    Serializable peek() throws InterruptedException;
    void untake(Serializable item) throws InterruptedException;
    int getSize();
    void clear() throws InterruptedException;
    void dispose();
    int getCapacity();
    void close();
    boolean isPersistent();
}
