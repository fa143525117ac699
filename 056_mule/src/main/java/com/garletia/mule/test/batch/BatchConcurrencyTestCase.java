/*
 * Starts the same batch job from ten threads, each with its own copy of a 100-item payload. It
 * waits for ten successful jobs and checks that there are ten distinct instance ids, 1000 recorded
 * results, and that every result is an upper-case pipe pair.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Assert;
import org.junit.Test;

public class BatchConcurrencyTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "concurrent-batch-config.xml";
  }

  @Test
  public void concurrent() throws Exception {
    final int threadCount = 10;
    final int payloadSize = 100;
    List<String> testPayload = new ArrayList<>();
    // Payload strings "1" through "100".
    for (int i = 1; i <= payloadSize; i++) {
      testPayload.add(String.valueOf(i));
    }
    Set<String> instanceIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // A checked exception is wrapped in a RuntimeException, which ends that thread only; the test
    // then fails through the later count checks.
    Runnable r = () -> {
      try {
        // each job gets its own copy of the payload
        BatchJobInstance jobInstance = doTest("concurrent", new ArrayList<>(testPayload));
        instanceIds.add(jobInstance.getId());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    };
    for (int i = 0; i < threadCount; i++) {
      new Thread(r).start();
    }
    // Up to 40 one-second polls for the listener to report ten successful jobs.
    Assert.assertTrue(waitJobs(threadCount, TIMEOUT));
    // A concurrent set, so duplicate ids would collapse and reduce the count below 10.
    Assert.assertEquals(threadCount, instanceIds.size());
    // 100 records times 10 jobs gives 1000 recorded results.
    Assert.assertEquals(payloadSize * threadCount, resultRecords.size());
    assertUpperCasePipes();
  }

  /**
   * Returns false on interruption or if the count is still not met after maxAttempts sleeps.
   */
  private boolean waitJobs(int count, int maxAttempts) {
    for (int i = 0; i < maxAttempts; i++) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return false;
      }
      if (listener.getJobSuccessful() == count) {
        return true;
      }
    }
    return false;
  }
}
