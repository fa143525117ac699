/*
 * A processor that replaces the message value with a shared counter and then blocks until a static
 * latch is released. Tests call release to let blocked calls finish and getCount to see how many
 * calls have started.
 */
package com.garletia.mule.test.cache.integration;

import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.privileged.exception.EventProcessingException;

/**
 * Simulates a processor which does some actual processing that can be blocked.
 */
public class LatchedIncreasingNumberProcessor implements Processor {

  /**
   * Both fields are static, so every instance and every test in the same JVM shares the latch and
   * the counter.
   */
  private static final Latch WAIT_AFTER_PROCESSING = new Latch();
  private static final AtomicInteger CURRENT_COUNT = new AtomicInteger();

  public static void release() {
    WAIT_AFTER_PROCESSING.release();
  }

  public static int getCount() {
    return CURRENT_COUNT.get();
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    // getAndIncrement gives the value before the increment, so the first call returns 0 and the
    // next returns 1. The count therefore rises as soon as processing starts, even while the call
    // is still blocked.
    final CoreEvent responseFromClient = CoreEvent.builder(event)
        .message(Message.builder(event.getMessage())
            .value(CURRENT_COUNT.getAndIncrement())
            .build())
        .build();
    try {
      // Each call blocks here until release is called on the shared latch.
      WAIT_AFTER_PROCESSING.await();
      return responseFromClient;
    } catch (InterruptedException e) {
      // An interrupt while waiting is wrapped with the original event and rethrown.
      throw new EventProcessingException(event, e);
    }
  }

}
