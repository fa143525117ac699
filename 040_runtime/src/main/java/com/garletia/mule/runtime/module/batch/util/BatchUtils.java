package com.garletia.mule.runtime.module.batch.util;

import static com.garletia.mule.runtime.module.batch.BatchProperties.ALL_INTERNAL_VARS;
import static com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes.BATCH_ERROR_TYPE;
import static java.lang.System.lineSeparator;
import static java.util.Optional.empty;
import static org.apache.commons.lang3.exception.ExceptionUtils.getStackFrames;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.internal.error.DefaultBatchError;
import com.garletia.mule.runtime.module.batch.internal.exception.ErrorWrapperException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.privileged.exception.MessagingException;
import org.slf4j.Logger;

/**
 * Utilities for batch happy day routines
 */
public abstract class BatchUtils {

  private static final Logger LOGGER = getLogger(BatchUtils.class);

  /**
   * Eighty asterisks followed by the line separator, used to frame each error block.
   */
  private static final String ERROR_MESSAGE_DELIMITER = repeat('*', 80) + lineSeparator();

  /**
   * Retrieves the current {@link Record}. This method first inspects if there's a variable identifying a <b>Record</b> within the
   * {@link CoreEvent}. If not exists, then it inspects if the {@link Message payload} is <b>Record</b>
   *
   * @param event the evaluated {@link CoreEvent}
   * @return the {@link Record} value
   * @throws IllegalStateException if the {@link Record} was not found
   */
  public static com.garletia.mule.runtime.module.batch.api.record.Record getRecord(CoreEvent event) {
    // The internal record variable is checked before the payload, so inside a step whose payload
    // has been replaced by other data the record is still found.
    Object payload = CoreEvent.getVariableValueOrNull("_mule_batch_INTERNAL_record", event);
    if (payload instanceof com.garletia.mule.runtime.module.batch.api.record.Record) {
      return (com.garletia.mule.runtime.module.batch.api.record.Record) payload;
    }

    payload = event.getMessage().getPayload().getValue();

    if (payload instanceof com.garletia.mule.runtime.module.batch.api.record.Record) {
      return (com.garletia.mule.runtime.module.batch.api.record.Record) payload;
    }

    throw noRecordException();
  }

  /**
   * Retrieves the current {@link Record}. This method first inspects if there's a variable identifying a <b>Record</b> within the
   * {@link BindingContext}. If not exists, then it inspects if the payload is <b>Record</b>
   *
   * @param bindingContext the current {@link BindingContext} to analyze
   * @return the {@link Record} value
   * @throws IllegalStateException if the {@link Record} was not found
   */
  public static com.garletia.mule.runtime.module.batch.api.record.Record getRecord(BindingContext bindingContext) {
    final Optional<Map<String, TypedValue>> vars = lookup("vars", bindingContext);
    Optional<com.garletia.mule.runtime.module.batch.api.record.Record> record =
        getVariable("_mule_batch_INTERNAL_record", vars);


    // If the variable exists but holds null, Optional.of in getVariable throws
    // NullPointerException before this check.
    if (!record.isPresent()) {
      record = lookup("payload", bindingContext);
    }

    // Throws IllegalStateException when neither the variable nor the payload yields a record.
    return record.orElseThrow(BatchUtils::noRecordException);
  }

  private static <T> Optional<T> getVariable(String name, Optional<Map<String, TypedValue>> vars) {
    if (vars.isPresent() && vars.get().containsKey(name)) {
      // Unchecked cast: a variable with this name but a value of another type is not caught here
      // and fails later at the caller's use site.
      return Optional.of((T) vars.get().get(name).getValue());
    } else {
      return empty();
    }
  }

  private static RuntimeException noRecordException() {
    return new IllegalStateException(
                                     "No record available in context. recordVars() function can only be used inside a batch step.");
  }

  private static <T> Optional<T> lookup(String key, BindingContext bindingContext) {
    return bindingContext.lookup(key).map(TypedValue::getValue);
  }

  /**
   * converts a regular {@link Exception} into a {@link BatchException}
   *
   * @param e the exception to convert
   * @param jobInstance the batch instance which was being executed
   * @return the converted {@link BatchException}
   */
  public static BatchException toBatchException(Exception e, BatchJobInstanceAdapter jobInstance) {
    // An exception that is already a BatchException is returned unchanged, so it is never wrapped
    // twice.
    if (e instanceof BatchException) {
      return (BatchException) e;
    }

    return new BatchException(e, jobInstance);
  }

  /**
   * Converts the given {@code object} into a {@link Record}
   *
   * @param event the current {@link CoreEvent}
   * @param object the result of evaluating the {@code recordExpression}
   * @return a {@link Record}
   */
  public static com.garletia.mule.runtime.module.batch.api.record.Record toRecord(CoreEvent event, Object object) {
    com.garletia.mule.runtime.module.batch.api.record.Record record;
    // A Message keeps both payload and attributes; a TypedValue keeps its data type; any other
    // object is wrapped by TypedValue.of.
    if (object instanceof Message) {
      final Message message = (Message) object;
      record = new com.garletia.mule.runtime.module.batch.api.record.Record(message.getPayload(), message.getAttributes());
    } else if (object instanceof TypedValue) {
      record = new com.garletia.mule.runtime.module.batch.api.record.Record((TypedValue) object);
    } else {
      record = new com.garletia.mule.runtime.module.batch.api.record.Record(TypedValue.of(object));
    }

    // Event variables are copied into the record first and the internal batch variables are then
    // removed, so the record never carries them; swapping these two steps would let them back in.
    record.replaceVariables(event.getVariables());
    ALL_INTERNAL_VARS.forEach(record::removeVariable);

    return record;
  }

  /**
   * Builds the log message whenever a record fails.
   * <p>
   * If {@link MuleException#isVerboseExceptions()} is true, then the error message will include the full details of all the
   * inner and child errors. Otherwise only a summary of them is included.
   *
   * @param jobInstance the current job instance
   * @param step the failing step
   * @param error      a required {@link BatchError} containing all the failing details
   * @return a {@link String}
   */
  public static String buildErrorLogMessage(BatchJobInstance jobInstance, BatchStep step, BatchError error) {
    final boolean verbose = MuleException.isVerboseExceptions();
    final StringBuilder sb = new StringBuilder();

    sb.append("Found error processing record on step '").append(step.getName()).append("' for job instance '")
        .append(jobInstance.getId()).append("' of job '").append(jobInstance.getOwnerJobName()).append("'.")
        .append(lineSeparator()).append("This is the first record to show this error on this step for this job instance. ")
        .append("Subsequent records with the same failures will not be logged for performance and log readability reasons:")
        .append(lineSeparator()).append(lineSeparator());

    // In non-verbose mode this block alone carries one-line summaries of the inner and child
    // errors; in verbose mode they are written below it as full blocks.
    appendErrorBlock(sb, error, verbose);

    if (verbose) {
      appendVerboseInnerError(sb, error.getFailureDuringHandling());
      appendVerboseChildErrors(sb, error.getChildErrors());
    }

    return sb.toString();
  }

  private static void appendErrorBlock(StringBuilder sb, BatchError error, boolean verboseExceptions) {
    sb.append(ERROR_MESSAGE_DELIMITER)
        .append("Message               : ").append(error.getDetailedDescription()).append(lineSeparator())
        .append("Element               : ").append(error.getFailingComponent()).append(lineSeparator())
        .append("Element DSL           : ").append(error.getDslSource()).append(lineSeparator())
        .append("Error type            : ").append(error.getErrorType());

    if (!verboseExceptions) {
      sb.append(getFailureDuringHandlingMessage(error.getFailureDuringHandling()))
          .append(getChildErrorsMessage(error.getChildErrors()));
    }

    sb.append(lineSeparator()).append(ERROR_MESSAGE_DELIMITER).append("Stack Trace:").append(lineSeparator())
        .append(error.getStackTrace()).append(lineSeparator());
  }

  private static void appendVerboseInnerError(StringBuilder sb, BatchError innerError) {
    if (innerError == null) {
      return;
    }

    sb.append(lineSeparator()).append("Inner error:").append(lineSeparator());
    appendErrorBlock(sb, innerError, true);
    // Inner errors and child errors recurse into each other with no depth limit or cycle guard, so
    // a BatchError graph with a cycle would not terminate.
    appendVerboseInnerError(sb, innerError.getFailureDuringHandling());
    appendVerboseChildErrors(sb, innerError.getChildErrors());
  }

  private static void appendVerboseChildErrors(StringBuilder sb, List<BatchError> childErrors) {
    if (childErrors == null || childErrors.isEmpty()) {
      return;
    }

    for (int i = 0; i < childErrors.size(); i++) {
      BatchError childError = childErrors.get(i);
      // Child numbering is one-based, for example "Child error 1 of 3:".
      sb.append(lineSeparator()).append("Child error ").append(i + 1).append(" of ").append(childErrors.size()).append(":")
          .append(lineSeparator());
      appendErrorBlock(sb, childError, true);
      appendVerboseInnerError(sb, childError.getFailureDuringHandling());
      appendVerboseChildErrors(sb, childError.getChildErrors());
    }
  }

  private static String getFailureDuringHandlingMessage(BatchError error) {
    if (error != null) {
      return lineSeparator()
          + "Inner error           : " + error.getErrorType() + " - " + error.getDetailedDescription();
    }
    return "";
  }

  private static String getChildErrorsMessage(List<BatchError> childErrors) {
    if (childErrors == null || childErrors.isEmpty()) {
      return "";
    }

    final StringBuilder sb = new StringBuilder();
    sb.append(lineSeparator())
        .append("Child errors          : ")
        .append(childErrors.size());

    appendChildErrors(sb, childErrors, 1);
    return sb.toString();
  }

  private static void appendChildErrors(StringBuilder sb, List<BatchError> childErrors, int depth) {
    if (childErrors == null || childErrors.isEmpty()) {
      return;
    }

    final String indent = "  ".repeat(depth);

    // Counts one entry per distinct "type - description" key; LinkedHashMap keeps groups in
    // first-seen order, so for types A,B,A the output lists A (x2) then B.
    final Map<String, Long> groupedCounts = childErrors.stream()
        .collect(Collectors.groupingBy(
                                       e -> e.getErrorType() + " - " + e.getDetailedDescription(),
                                       LinkedHashMap::new,
                                       Collectors.counting()));

    // Guarda el primer error representativo por grupo para poder bajar a sub-errores
    final Map<String, BatchError> firstErrorOfGroup = new LinkedHashMap<>();
    // Keys here must be built exactly as in the grouping above, or a group would find no
    // representative and its sub-errors would not be shown.
    for (BatchError error : childErrors) {
      String key = error.getErrorType() + " - " + error.getDetailedDescription();
      // putIfAbsent keeps the first error of each group, so only that error's child errors are
      // descended into; the children of later duplicates are never listed.
      firstErrorOfGroup.putIfAbsent(key, error);
    }

    for (Map.Entry<String, Long> entry : groupedCounts.entrySet()) {
      sb.append(lineSeparator())
          .append(indent).append("- ").append(entry.getKey());

      // A group seen once gets no suffix; a group seen three times ends with " - (x3)".
      if (entry.getValue() > 1) {
        sb.append(" - (x").append(entry.getValue()).append(")");
      }

      // Si el grupo representativo tiene sub-errores, seguimos hacia abajo
      BatchError representative = firstErrorOfGroup.get(entry.getKey());
      // Recursion stops at an error with null or empty children; each level adds two spaces of
      // indent, so depth 1 is "  " and depth 2 is "    ".
      if (representative != null && representative.getChildErrors() != null && !representative.getChildErrors().isEmpty()) {
        appendChildErrors(sb, representative.getChildErrors(), depth + 1);
      }
    }
  }

  /**
   * Returns the complete stacktrace without messages of the given {@code throwable}.
   *
   * @param throwable
   * @return a {@link String}
   */
  public static String getFullStackTraceWithoutMessages(Throwable throwable) {
    final StringBuilder builder = new StringBuilder();
    for (String frame : getStackFrames(throwable)) {
      // The regex drops everything from the first colon followed by whitespace, so "java.lang.Foo:
      // bad value" becomes "java.lang.Foo" and frames like "at a.B.c(B.java:10)" stay whole
      // because no whitespace follows that colon.
      builder.append(frame.replaceAll(":\\s+([\\w\\s]*.*)", "").trim()).append(lineSeparator());
    }

    return builder.toString();
  }

  /**
   * Returns the complete stacktrace without messages of the given {@code stackTrace}.
   *
   * @param stackTrace
   * @return a {@link String}
   */
  public static String getFullStackTraceWithoutMessages(String stackTrace) {
    final StringBuilder builder = new StringBuilder();
    // Splitting uses the platform line separator, so a trace written with other line endings stays
    // as a single frame.
    for (String frame : stackTrace.split(lineSeparator())) {
      builder.append(frame.replaceAll(":\\s+([\\w\\s]*.*)", "").trim()).append(lineSeparator());
    }

    return builder.toString();
  }

  /**
   * Commits the {@code transaction}, but if it fails, the {@code transaction} is rolled back
   *
   * @param ctx       the ctx to commit
   */
  public static void commit(BatchTransactionContext ctx) {
    // A failed commit is logged and then rolled back; the commit failure itself is not rethrown.
    try {
      ctx.commit();
    } catch (ResourceManagerException e) {
      logResourceException(ctx, "commit", e);
      rollback(ctx);
    }
  }

  /**
   * Acknowledge the transaction on the given {@code ctx}. If the transaction {@link BatchTransactionContext#isBlockCompleted()}
   * then it is commited.
   *
   * @param ctx the ctx to re-use
   */
  public static void singleAckAndCommitIfNecessary(BatchTransactionContext ctx) {
    ctx.ackSingleRecordProcessed();

    // Commits only when the acknowledgment completes the block, so a block is committed once
    // rather than per record.
    if (ctx.isBlockCompleted()) {
      commit(ctx);
    }
  }

  /**
   * Rolls back the ctx. Failures are logged and not propagated.
   *
   * @param ctx the ctx to rollback
   */
  public static void rollback(BatchTransactionContext ctx) {
    // Rollback failures are only logged, so callers such as commit and completeWorkOnBlock
    // continue without an exception from this step.
    try {
      ctx.rollback();
    } catch (ResourceManagerException e) {
      logResourceException(ctx, "rollback", e);
    }
  }

  /**
   * Decrements the consumers counter on all the {@link Record records} from the {@code block} and forces a ctx rollback
   * if {@code shouldRollback} is {@code true}.
   *
   * @param block          the current block of records
   * @param shouldRollback if the ctx should be rolled back or not
   * @param listener the listener to notify when the block is rolled back
   * @param ctx        the relevant ctx to rollback
   */
  public static void completeWorkOnBlock(List<com.garletia.mule.runtime.module.batch.api.record.Record> block,
                                         boolean shouldRollback, BatchProcessingListener listener,
                                         BatchTransactionContext ctx) {
    if (block != null) {
      // Consumer counters are decremented whether or not the block is rolled back; records with no
      // completion callback are skipped.
      block.forEach(record -> {
        if (record.getCompletionCallback() != null) {
          record.getCompletionCallback().decrementConsumers();
        }
      });
    }

    if (shouldRollback) {
      // The finally block makes sure the listener is told about the dispatch even if rollback
      // throws an unchecked exception.
      try {
        rollback(ctx);
      } finally {
        // The listener is skipped for a null listener and for a null or empty block.
        if (listener != null && block != null && !block.isEmpty()) {
          listener.onSteppingQueueDispatch(ctx.getJobInstance(), block);
        }
      }
    }
  }

  /**
   * Extracts a {@link BatchError} from the given {@code exception}
   *
   * @param exception the exception which failed
   * @return a {@link BatchError}
   */
  public static BatchError extractError(Exception exception) {
    // A wrapped error is returned as it is, with no rebuilding.
    if (exception instanceof ErrorWrapperException) {
      return ((ErrorWrapperException) exception).getError();
    }

    // A MessagingException nested as a cause of a wrapping exception is still found, so its error
    // details are kept instead of the generic batch error type.
    final Throwable t = findMessagingException(exception);
    if (t instanceof MessagingException) {
      return DefaultBatchError.fromMessagingException(((MessagingException) t));
    }

    return DefaultBatchError.fromError(ErrorBuilder
        .builder(exception)
        .errorType(BATCH_ERROR_TYPE)
        .build());
  }

  private static Throwable findMessagingException(Throwable exception) {
    Set<Throwable> seen = new HashSet<>();
    // The seen set ends the walk if a cause chain loops back on itself; without it a cyclic chain
    // would spin forever.
    while (exception != null && seen.add(exception)) {
      if (exception instanceof MessagingException) {
        return exception;
      }
      exception = exception.getCause();
    }

    // Reached when no MessagingException is found: this is null for a chain that ends normally, or
    // the repeated throwable for a cyclic chain, and either fails the instanceof check in the
    // caller.
    return exception;
  }

  private static void logResourceException(BatchTransactionContext ctx, String operation, Exception e) {
    LOGGER.error(String.format("Could not %s transaction for processing block '%s' processing instance '%s' of job '%s'",
                               operation,
                               ctx.getId(),
                               ctx.getJobInstance().getId(),
                               ctx.getJobInstance().getOwnerJobName()),
                 e);
  }

  /**
   * <p>
   * Repeats a character {@code repeat} times to form a new String.
   * If {@code repeat} is &le; 0, then an empty String is returned.
   * </p>
   *
   * @param str the character to repeat
   * @param repeat number of times to repeat the character
   * @return repeated String, or empty String if repeat is &le; 0
   */
  private static String repeat(final char str, final int repeat) {
    final String str0 = String.valueOf(str);
    if (str0 == null) {
      return null;
    }
    // A count of zero or less gives an empty string; 80 gives eighty copies of the character.
    if (repeat <= 0) {
      return "";
    }

    StringBuilder stringBuilder = new StringBuilder();
    {
      for (int i = 0; i < repeat; i++) {
        stringBuilder.append(str0);
      }
    }

    return stringBuilder.toString();
  }
}
