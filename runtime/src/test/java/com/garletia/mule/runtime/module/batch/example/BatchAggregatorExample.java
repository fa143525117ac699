package com.garletia.mule.runtime.module.batch.example;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Step aggregators. Step "fixed" has an aggregator of size 4: its processors get the records' payloads four at
 * a time (the last group is what is left). Step "streamed" has a streaming aggregator: its processors get one
 * iterator over all the records of the instance, fed from the step's record queues.
 *
 * <p>Run: {@code BatchAggregatorExample [count]} (default 23 records).
 */
public final class BatchAggregatorExample {

  /** What the aggregators saw. */
  public static final class Outcome {

    /** The size of each group the fixed-size aggregator received. */
    public final List<Integer> fixedGroups = new CopyOnWriteArrayList<>();
    /** The payloads the streaming aggregator's iterator gave, in the order it gave them. */
    public final List<Object> streamed = new CopyOnWriteArrayList<>();
    /**
     * Set from the on-complete block's payload once the instance has ended.
     */
    public BatchJobResult result;
  }

  public static Outcome run(File workingDirectory, int count) throws Exception {
    Outcome outcome = new Outcome();
    // Completed by the on-complete block; run waits on it for at most 30 seconds.
    CompletableFuture<BatchJobResult> onComplete = new CompletableFuture<>();
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory)) {
      DefaultBatchStep fixed = host.step("fixed", null, null);
      // Size 4, not streaming: 23 records give groups of 4, 4, 4, 4, 4 and 3.
      host.aggregator(fixed, 4, false, event -> {
        outcome.fixedGroups.add(((Collection<?>) event.getMessage().getPayload().getValue()).size());
        return event;
      });
      DefaultBatchStep streamed = host.step("streamed", null, null);
      // No size and streaming: one call gets all records through the iterator.
      host.aggregator(streamed, null, true, event -> {
        Iterator<?> records = (Iterator<?>) event.getMessage().getPayload().getValue();
        // The iterator is drained inside the processor, while the step's queues still feed it.
        records.forEachRemaining(outcome.streamed::add);
        return event;
      });
      // Blocks of 5, with -1 setting no limit on failed records.
      DefaultBatchJob job = host.job("aggregateOrders", 5, -1, fixed, streamed);
      host.onComplete(job, event -> {
        onComplete.complete((BatchJobResult) event.getMessage().getPayload().getValue());
        return event;
      });
      host.start();

      List<Integer> orders = new ArrayList<>();
      for (int i = 1; i <= count; i++) {
        orders.add(i);
      }
      host.trigger(job, orders);
      // Waited on inside the try, so the host is still open while the instance runs.
      outcome.result = onComplete.get(30, TimeUnit.SECONDS);
      return outcome;
    }
  }

  public static void main(String[] args) throws Exception {
    // 23 by default: a count not divisible by 4, so the last group is partial.
    int count = args.length > 0 ? Integer.parseInt(args[0]) : 23;
    Outcome outcome = run(Files.createTempDirectory("batch-example").toFile(), count);
    System.out.println("Fixed-size aggregator groups: " + outcome.fixedGroups);
    System.out.println("Streaming aggregator records: " + outcome.streamed.size() + " " + outcome.streamed);
    System.out.println("Processed " + outcome.result.getProcessedRecords() + ", successful "
        + outcome.result.getSuccessfulRecords() + ", failed " + outcome.result.getFailedRecords());
  }
}
