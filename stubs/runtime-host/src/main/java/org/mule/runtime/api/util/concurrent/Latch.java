// Stand-in for the runtime host's one-shot latch: called members only.
package org.mule.runtime.api.util.concurrent;

import java.util.concurrent.CountDownLatch;

public class Latch extends CountDownLatch {

  public Latch() {
    super(1);
  }

  public void release() {
    countDown();
  }
}
