package com.garletia.mule.runtime.module.batch.example;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * A batch job splits its input (a list of order numbers) into records and runs them through two steps. Step
 * "validate" rejects every number divisible by 7 and multiplies the others by 10; step "enrich" takes only records
 * that have not failed (its accept policy) and whose payload is at least 100 (its accept expression), and marks them.
 * The on-complete block gets the BatchJobResult: processed, successful and failed counts and each step's errors.
 *
 * <p>Run: {@code BatchJobExample [count]} (default 20 records); the working directory is a new temporary folder.
 */
public final class BatchJobExample {

  /** Runs the job over records 1..count and returns the result the on-complete block received. */
  public static BatchJobResult run(File workingDirectory, int count) throws Exception {
    CompletableFuture<BatchJobResult> onCompleteResult = new CompletableFuture<>();
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory)) {
      DefaultBatchStep validate = host.step("validate", null, null, event -> {
        int order = (Integer) event.getMessage().getPayload().getValue();
        if (order % 7 == 0) {
          throw new IllegalArgumentException("order " + order + " is not valid");
        }
        return CoreEvent.builder(event).message(Message.of(order * 10)).build();
      });
      DefaultBatchStep enrich = host.step("enrich", null, "#[payload >= 100]",
                                          event -> CoreEvent.builder(event).addVariable("enriched", true).build());
      DefaultBatchJob job = host.job("importOrders", 5, -1, validate, enrich);
      host.onComplete(job, event -> {
        onCompleteResult.complete((BatchJobResult) event.getMessage().getPayload().getValue());
        return event;
      });
      host.start();

      List<Integer> orders = new ArrayList<>();
      for (int i = 1; i <= count; i++) {
        orders.add(i);
      }
      BatchJobInstance instance = (BatchJobInstance) host.trigger(job, orders).getMessage().getPayload().getValue();
      System.out.println("Created instance " + instance.getId() + " with " + instance.getRecordCount() + " records");
      return onCompleteResult.get(30, TimeUnit.SECONDS);
    }
  }

  public static void main(String[] args) throws Exception {
    int count = args.length > 0 ? Integer.parseInt(args[0]) : 20;
    BatchJobResult result = run(Files.createTempDirectory("batch-example").toFile(), count);
    System.out.println("Processed records:  " + result.getProcessedRecords());
    System.out.println("Successful records: " + result.getSuccessfulRecords());
    System.out.println("Failed records:     " + result.getFailedRecords());
    // a step that received no record has no result
    result.getBatchStepResults().forEach((step, stepResult) -> System.out.println("Step " + step + ": received "
        + stepResult.getReceivedRecords() + ", successful " + stepResult.getSuccessfulRecords() + ", failed "
        + stepResult.getFailedRecords() + ", errors " + stepResult.getErrorSummary().getErrorsCount()));
  }
}
