package com.garletia.mule.runtime.module.batch.example;

import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.exception.MuleException;

/**
 * The engine. (1) Scheduling: three instances of one job share a single worker; with ORDERED_SEQUENTIAL the
 * oldest executing instance gets all the dispatching, with ROUND_ROBIN the instances take turns. (2) History: an
 * instance older than the job's expiration age is removed from the instance store by the history monitor. (3) Stop:
 * with mule.batch.gracefulShutdown.drainInflight=true, stopping the app first lets the running instance finish.
 * (4) The instance store keeps the instances under the working directory, so an app started again there still has
 * them.
 *
 * <p>Run: {@code BatchEngineExample [schedulingStrategy ...]} (default ORDERED_SEQUENTIAL and ROUND_ROBIN).
 */
public final class BatchEngineExample {

  /** Runs instances A, B and C (6 records each, blocks of 2) and returns the records in the order they were processed. */
  public static List<String> scheduling(File workingDirectory, String schedulingStrategy) throws Exception {
    List<String> processed = new CopyOnWriteArrayList<>();
    CountDownLatch allTriggered = new CountDownLatch(1);
    // 3 instances × 6 records = 18.
    CountDownLatch allDone = new CountDownLatch(18);
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory)) {
      DefaultBatchStep step = host.step("handle", null, null, event -> {
        try {
          // the first record holds the only worker until the three instances are loaded
          allTriggered.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        processed.add((String) event.getMessage().getPayload().getValue());
        allDone.countDown();
        return event;
      });
      // Blocks of 2 records with no limit on failed records.
      DefaultBatchJob job = host.job("scheduled", 2, -1, step);
      // A single worker, so the order of the records shows the order in which the instances were
      // dispatched.
      job.setMaxConcurrency(1);
      job.setBatchJobInstanceSchedulingStrategy(host.schedulingStrategy(schedulingStrategy));
      host.start();
      long created = 0;
      for (String instance : new String[] {"A", "B", "C"}) {
        List<String> records = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
          records.add(instance + i);
        }
        // the instances arrive one after another: each once the clock has moved past the previous one's creation time
        while (System.currentTimeMillis() <= created) {
          Thread.sleep(1);
        }
        // trigger returns an event whose payload is the new instance.
        created = ((BatchJobInstance) host.trigger(job, records).getMessage().getPayload().getValue()).getCreationTime().getTime();
      }
      allTriggered.countDown();
      // The result is not checked; after the timeout the list holds only what was processed so
      // far.
      allDone.await(30, TimeUnit.SECONDS);
      return processed;
    }
  }

  /**
   * Runs one instance of a job whose history expires after one second, with the monitor checking every 200 ms.
   * Returns whether the store had the finished instance, and then whether it still has it two seconds later.
   */
  public static boolean[] historyExpiration(File workingDirectory) throws Exception {
    // Set before the host is built so the engine reads it; cleared in the finally so later runs in
    // the same JVM do not see it.
    System.setProperty("mule.batch.historyExpirationFrequency", "200");
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory)) {
      CountDownLatch done = new CountDownLatch(1);
      DefaultBatchJob job = host.job("expiring", 10, -1, host.step("handle", null, null, event -> event));
      // Finished instances expire after one second.
      host.history(job, 1, TimeUnit.SECONDS);
      host.onComplete(job, event -> {
        done.countDown();
        return event;
      });
      host.start();
      BatchJobInstance instance = (BatchJobInstance) host.trigger(job, List.of(1, 2, 3)).getMessage().getPayload().getValue();
      done.await(30, TimeUnit.SECONDS);
      BatchManager batchManager = host.getContext().lookupService("batch.manager");
      // A non-null instance means it is still in the store.
      boolean before = batchManager.getJobInstance(job.getName(), instance.getId()) != null;
      // 2000 ms is past the one-second expiration plus a 200 ms monitor check.
      Thread.sleep(2000);
      boolean after = batchManager.getJobInstance(job.getName(), instance.getId()) != null;
      return new boolean[] {before, after};
    } finally {
      System.clearProperty("mule.batch.historyExpirationFrequency");
    }
  }

  /**
   * Starts an instance whose records take 100 ms each and stops the app at once, with draining on. Returns the status
   * the instance had when the stop returned, and how many records had been handled.
   */
  public static Object[] gracefulStop(File workingDirectory) throws Exception {
    // Set before the host is built, as the engine reads it then.
    System.setProperty("mule.batch.gracefulShutdown.drainInflight", "true");
    AtomicInteger handled = new AtomicInteger();
    BatchJobInstanceStatus[] status = new BatchJobInstanceStatus[1];
    try {
      // Not in a try-with-resources: the host is closed by stop below, and the status is read
      // after that.
      BatchExampleHost host = new BatchExampleHost(workingDirectory);
      // 20 records × 100 ms is about 2 s of work, far below this 20000 ms timeout.
      host.getContext().setGracefulShutdownTimeout(20000);
      DefaultBatchJob job = host.job("draining", 5, -1, host.step("handle", null, null, event -> {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        handled.incrementAndGet();
        return event;
      }));
      host.onComplete(job, event -> event);
      host.start();
      List<Integer> records = new ArrayList<>();
      for (int i = 1; i <= 20; i++) {
        records.add(i);
      }
      BatchJobInstance instance = (BatchJobInstance) host.trigger(job, records).getMessage().getPayload().getValue();
      // Looked up before the stop, as it is used after the context has stopped.
      BatchManager batchManager = host.getContext().lookupService("batch.manager");
      stop(host);
      // Read after the stop returned: with draining on, the instance is expected to have finished.
      status[0] = batchManager.getJobInstance(job.getName(), instance.getId()).getStatus();
      return new Object[] {status[0], handled.get()};
    } finally {
      System.clearProperty("mule.batch.gracefulShutdown.drainInflight");
    }
  }

  /**
   * Runs an instance to its end, stops the app, and starts it again on the same working directory: the instance store
   * keeps its instances as files there, so the new app still knows the instance. Returns its status as the second app
   * reads it.
   */
  public static BatchJobInstanceStatus historyAfterRestart(File workingDirectory) throws Exception {
    String instanceId;
    try (BatchExampleHost first = new BatchExampleHost(workingDirectory)) {
      CountDownLatch done = new CountDownLatch(1);
      DefaultBatchJob job = first.job("kept", 10, -1, first.step("handle", null, null, event -> event));
      first.onComplete(job, event -> {
        done.countDown();
        return event;
      });
      first.start();
      instanceId = ((BatchJobInstance) first.trigger(job, List.of(1, 2, 3)).getMessage().getPayload().getValue()).getId();
      done.await(30, TimeUnit.SECONDS);
      // the end of the instance is stored once the on-complete block is done
      Thread.sleep(200);
    }
    // Same working directory as the first app, so its instance store holds the first app's files.
    try (BatchExampleHost second = new BatchExampleHost(workingDirectory)) {
      // Same job name as in the first app, as the instance is looked up under it.
      second.job("kept", 10, -1, second.step("handle", null, null, event -> event));
      second.start();
      BatchManager batchManager = second.getContext().lookupService("batch.manager");
      BatchJobInstance instance = batchManager.getJobInstance("kept", instanceId);
      // Null when the second app does not know the instance.
      return instance != null ? instance.getStatus() : null;
    }
  }

  private static void stop(BatchExampleHost host) throws MuleException {
    host.close();
  }

  public static void main(String[] args) throws Exception {
    // the schedulingStrategy values to compare, given as arguments
    for (String strategy : args.length > 0 ? args : new String[] {"ORDERED_SEQUENTIAL", "ROUND_ROBIN"}) {
      List<String> order = scheduling(Files.createTempDirectory("batch-example").toFile(), strategy);
      // Each strategy name padded to 20 characters, so the lists line up.
      System.out.println(String.format("%-20s", strategy + ":") + order);
    }
    boolean[] history = historyExpiration(Files.createTempDirectory("batch-example").toFile());
    System.out.println("History: instance stored after it finished: " + history[0] + ", still stored 2 s later: " + history[1]);
    System.out.println("After a restart the app still knows the finished instance as: "
        + historyAfterRestart(Files.createTempDirectory("batch-example").toFile()));
    Object[] stop = gracefulStop(Files.createTempDirectory("batch-example").toFile());
    System.out.println("Graceful stop: instance status when the stop returned: " + stop[0] + ", records handled: " + stop[1]);
  }
}
