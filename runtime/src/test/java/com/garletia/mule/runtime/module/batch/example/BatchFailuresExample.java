package com.garletia.mule.runtime.module.batch.example;

import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.batch.internal.reporting.ErrorsInTextBatchResultReporter;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Failures. Step "validate" fails every order that is a multiple of 3 ("missing customer") or of 5 ("negative
 * amount"). With max-failed-records -1 every record is processed and the failed ones are counted; with a limit the
 * instance stops once more records than the limit have failed, ends as FAILED_PROCESS_RECORDS, and its on-complete
 * block still runs. The step's error reporter logs each distinct error once (its error history), and the text report
 * counts the failures by error type and step.
 *
 * <p>Run: {@code BatchFailuresExample [maxFailedRecords] [count]} (defaults -1 and 30).
 */
public final class BatchFailuresExample {

  /** How the instance ended. */
  public static final class Outcome {

    public BatchJobResult result;
    public BatchJobInstanceStatus status;
    public String report;
  }

  public static Outcome run(File workingDirectory, int maxFailedRecords, int count, Logger errorLogger) throws Exception {
    Outcome outcome = new Outcome();
    CompletableFuture<BatchJobResult> onComplete = new CompletableFuture<>();
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory)) {
      DefaultBatchStep validate = host.step("validate", null, null, event -> {
        int order = (Integer) event.getMessage().getPayload().getValue();
        if (order % 3 == 0) {
          throw new IllegalStateException("missing customer");
        } else if (order % 5 == 0) {
          throw new IllegalArgumentException("negative amount");
        }
        return CoreEvent.builder(event).message(Message.of("order-" + order)).build();
      });
      validate.setErrorReporter(new StepErrorReporter(validate, errorLogger));
      DefaultBatchStep store = host.step("store", null, null, event -> event);
      DefaultBatchJob job = host.job("checkOrders", 5, maxFailedRecords, validate, store);
      host.onComplete(job, event -> {
        BatchJobResult result = (BatchJobResult) event.getMessage().getPayload().getValue();
        outcome.report = new ErrorsInTextBatchResultReporter().buildReport(job, result);
        onComplete.complete(result);
        return event;
      });
      host.start();

      List<Integer> orders = new ArrayList<>();
      for (int i = 1; i <= count; i++) {
        orders.add(i);
      }
      BatchJobInstance instance = (BatchJobInstance) host.trigger(job, orders).getMessage().getPayload().getValue();
      outcome.result = onComplete.get(30, TimeUnit.SECONDS);
      BatchManager batchManager = host.getContext().lookupService("batch.manager");
      outcome.status = batchManager.getJobInstance(job.getName(), instance.getId()).getStatus();
      return outcome;
    }
  }

  public static void main(String[] args) throws Exception {
    int maxFailedRecords = args.length > 0 ? Integer.parseInt(args[0]) : -1;
    int count = args.length > 1 ? Integer.parseInt(args[1]) : 30;
    Outcome outcome = run(Files.createTempDirectory("batch-example").toFile(), maxFailedRecords, count,
                          LoggerFactory.getLogger("batch.example.step-errors"));
    System.out.println("Instance status: " + outcome.status);
    System.out.println("Processed " + outcome.result.getProcessedRecords() + ", successful "
        + outcome.result.getSuccessfulRecords() + ", failed " + outcome.result.getFailedRecords());
    System.out.println(outcome.report);
  }
}
