package com.garletia.mule.runtime.module.batch.example;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.notification.AbstractServerNotification;
import org.mule.runtime.core.api.el.ExpressionManager;

import static com.garletia.mule.runtime.module.batch.api.extension.record.AcceptRecordPolicy.ALL;

/**
 * The batch functions and notifications. Step "validate" fails every order that is a multiple of 4. Step
 * "audit" takes every record (policy ALL) for which the expression {@code Batch::isFailedRecord()} holds, and asks the
 * Batch functions about it: its first and last error, the error of step "validate" and its errors by step. A
 * listener registered for batch notifications counts what the engine announces.
 *
 * <p>Run: {@code BatchFunctionsExample [count]} (default 10 records).
 */
public final class BatchFunctionsExample {

  /** What the functions told about each failed record, and the notifications received by action. */
  public static final class Outcome {

    public final Map<Object, Map<String, Object>> failedRecords = new ConcurrentHashMap<>();
    public final Map<String, Integer> notifications = new ConcurrentHashMap<>();
  }

  public static Outcome run(File workingDirectory, int count) throws Exception {
    Outcome outcome = new Outcome();
    CountDownLatch done = new CountDownLatch(1);
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory)) {
      ExpressionManager expressions = host.getContext().getExpressionManager();
      DefaultBatchStep validate = host.step("validate", null, null, event -> {
        int order = (Integer) event.getMessage().getPayload().getValue();
        if (order % 4 == 0) {
          throw new IllegalStateException("order " + order + " has no lines");
        }
        return event;
      });
      DefaultBatchStep audit = host.step("audit", ALL, "#[Batch::isFailedRecord()]", event -> {
        Map<String, Object> answers = new TreeMap<>();
        for (String function : new String[] {"isFailedRecord()", "isSuccessfulRecord()", "getFirstError()", "getLastError()",
            "failureErrorForStep('validate')", "getStepErrors()"}) {
          answers.put(function, expressions.evaluate("#[Batch::" + function + "]", event).getValue());
        }
        outcome.failedRecords.put(event.getMessage().getPayload().getValue(), answers);
        return event;
      });
      DefaultBatchJob job = host.job("auditOrders", 5, -1, validate, audit);
      BatchNotificationListener listener = notification -> {
        int action = notification.getAction().getActionId();
        outcome.notifications.merge(AbstractServerNotification.getActionName(action), 1, Integer::sum);
        // the instance's last notification: it ended with failed records, or without
        if (action == BatchNotification.JOB_PROCESS_RECORDS_FAILED || action == BatchNotification.JOB_SUCCESSFUL) {
          done.countDown();
        }
      };
      host.getContext().getNotificationManager().registerListener(listener);
      host.start();

      List<Integer> orders = new ArrayList<>();
      for (int i = 1; i <= count; i++) {
        orders.add(i);
      }
      host.trigger(job, orders);
      done.await(30, TimeUnit.SECONDS);
      return outcome;
    }
  }

  public static void main(String[] args) throws Exception {
    int count = args.length > 0 ? Integer.parseInt(args[0]) : 10;
    Outcome outcome = run(Files.createTempDirectory("batch-example").toFile(), count);
    outcome.failedRecords.forEach((payload, answers) -> {
      System.out.println("Record " + payload + ":");
      answers.forEach((function, value) -> System.out.println("  Batch::" + function + " = " + describe(value)));
    });
    System.out.println("Notifications (action: count):");
    new TreeMap<>(outcome.notifications).forEach((action, n) -> System.out.println("  " + action + ": " + n));
  }

  private static String describe(Object value) {
    if (value instanceof BatchError) {
      BatchError error = (BatchError) value;
      return error.getErrorType() + " \"" + error.getDetailedDescription() + "\"";
    } else if (value instanceof Map) {
      Map<String, String> described = new TreeMap<>();
      ((Map<?, ?>) value).forEach((k, v) -> described.put(String.valueOf(k), describe(v)));
      return described.toString();
    }
    return String.valueOf(value);
  }
}
