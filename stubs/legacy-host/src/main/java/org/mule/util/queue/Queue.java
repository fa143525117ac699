// Stand-in for the older-generation host's org.mule.util.queue.Queue: called members only.
package org.mule.util.queue;

import java.io.Serializable;

public interface Queue {
    void put(Serializable item) throws InterruptedException;
    boolean offer(Serializable item, long timeout) throws InterruptedException;
    Serializable take() throws InterruptedException;
    Serializable poll(long timeout) throws InterruptedException;
    Serializable peek() throws InterruptedException;
    void untake(Serializable item) throws InterruptedException;
    void clear() throws InterruptedException;
    int size();
    String getName();
}
