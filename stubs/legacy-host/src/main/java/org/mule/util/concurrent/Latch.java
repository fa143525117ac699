// Stand-in for the older-generation host's org.mule.util.concurrent.Latch: called members only.
package org.mule.util.concurrent;

import java.util.concurrent.CountDownLatch;

/** A one-shot gate. */
public class Latch extends CountDownLatch {
    public Latch() { super(1); }
    public void release() { countDown(); }
}
