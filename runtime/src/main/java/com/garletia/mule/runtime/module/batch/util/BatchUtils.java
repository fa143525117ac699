/*
 * Static helpers for the batch engine, which share no state beyond the logger and the delimiter
 * constant. They find the current Record in an event or an expression binding context, and build
 * records from arbitrary values. They format the log text for a BatchError together with its inner
 * and child errors. They commit, roll back and complete block transactions, logging
 * resource-manager failures instead of throwing them. They also turn an arbitrary exception into a
 * BatchError and strip messages from stack traces.
 */
package com.garletia.mule.runtime.module.batch.util;

import static java.lang.String.format;
import static java.lang.System.lineSeparator;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.BatchProperties;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes;
import com.garletia.mule.runtime.module.batch.internal.error.DefaultBatchError;
import com.garletia.mule.runtime.module.batch.internal.exception.ErrorWrapperException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.privileged.exception.MessagingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for use of the Batch Engine
 */
public abstract class BatchUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchUtils.class);
  /**
   * Eighty asterisks plus the platform line separator, so text appended after it always begins on
   * a new line.
   */
  private static final String ERROR_MESSAGE_DELIMITER = repeat('*', 80) + lineSeparator();

  /**
   * Prefers the internal record variable and falls back to the message payload. If neither holds a
   * Record, it throws an IllegalStateException saying the call was made outside a batch step.
   */
  public static Record getRecord(CoreEvent event) {
    Object payload = CoreEvent.getVariableValueOrNull("_mule_batch_INTERNAL_record", event);

    if (payload instanceof Record) {
      return (Record) payload;
    }

    payload = event.getMessage().getPayload().getValue();

    if (payload instanceof Record) {
      return (Record) payload;

    } else {
      throw noRecordException();
    }
  }

  /**
   * Uses the same lookup order as the event variant, but through an expression binding context:
   * first the record variable inside the 'vars' binding, then the 'payload' binding.
   */
  public static Record getRecord(BindingContext bindingContext) {
    Optional<Map<String, TypedValue>> vars = lookup("vars", bindingContext);

    Optional<Record> record = getVariable("_mule_batch_INTERNAL_record", vars);

    if (!record.isPresent()) {
      record = lookup("payload", bindingContext);
    }

    return record.orElseThrow(BatchUtils::noRecordException);
  }

  /**
   * Empty when there is no vars binding or the binding lacks the name. Otherwise it returns the
   * TypedValue's inner value, cast unchecked to the caller's type.
   */
  private static <T> Optional<T> getVariable(String name, Optional<Map<String, TypedValue>> vars) {
    if (vars.isPresent()) {
      if (vars.get().containsKey(name)) {
        return Optional.of((T) vars.get().get(name).getValue());
      }
    }

    return Optional.empty();
  }

  private static RuntimeException noRecordException() {
    return new IllegalStateException(
                                     "No record available in context. recordVars() function can only be used inside a batch step.");
  }

  private static <T> Optional<T> lookup(String key, BindingContext bindingContext) {
    // Unwraps the binding's TypedValue. The cast is unchecked, so no type check happens here.
    return (Optional<T>) bindingContext.lookup(key).map(TypedValue::getValue);
  }

  /**
   * Returns an existing BatchException unchanged, so wrapping never nests. Any other exception is
   * wrapped together with the job instance.
   */
  public static BatchException toBatchException(Exception e, BatchJobInstanceAdapter jobInstance) {
    if (e instanceof BatchException) {
      return (BatchException) e;
    }
    return new BatchException(e, jobInstance);
  }

  /**
   * A Message keeps both payload and attributes, and a TypedValue keeps its data type. Any other
   * object is wrapped with TypedValue.of.
   */
  public static Record toRecord(CoreEvent event, Object object) {
    Record record;
    if (object instanceof Message) {
      Message message = ((Message) object);
      record = new Record(message.getPayload(), message.getAttributes());
    } else if (object instanceof TypedValue) {
      record = new Record((TypedValue) object);
    } else {
      record = new Record(TypedValue.of(object));
    }
    // Copies the event's variables onto the record, then removes each name in
    // BatchProperties.ALL_INTERNAL_VARS so those variables are not kept on the record.
    record.replaceVariables(event.getVariables());

    for (String internalVar : BatchProperties.ALL_INTERNAL_VARS) {
      record.removeVariable(internalVar);
    }

    return record;
  }

  /**
   * Builds a user-friendly error message from the given {@link BatchError}
   *
   * @param jobInstance  the {@link BatchJobInstance} affected by the {@code error}
   * @param step         the failing step
   * @param error        the final error
   * @return a {@link String}
   */
  public static String buildErrorLogMessage(BatchJobInstance jobInstance, BatchStep step, BatchError error) {
    // Read once, so the main block and the branch below agree. In verbose mode, inner and child
    // errors get full blocks of their own after the main block. Otherwise they are summarized
    // inside the main block.
    boolean verbose = MuleException.isVerboseExceptions();
    StringBuilder sb = new StringBuilder();

    sb.append("Found error processing record on step '").append(step.getName()).append("' for job instance '")
        .append(jobInstance.getId()).append("' of job '").append(jobInstance.getOwnerJobName()).append("'.")
        .append(lineSeparator())
        .append("This is the first record to show this error on this step for this job instance. ")
        .append("Subsequent records with the same failures will not be logged for performance and log readability reasons:")
        .append(lineSeparator()).append(lineSeparator());

    appendErrorBlock(sb, error, verbose);

    if (verbose) {
      appendVerboseInnerError(sb, error.getFailureDuringHandling());
      appendVerboseChildErrors(sb, error.getChildErrors());
    }

    return sb.toString();
  }

  /**
   * Writes one delimited block: message, element, DSL source and error type, then a delimiter and
   * the stack trace. The one-line summaries of inner and child errors follow the error type only
   * when not verbose, because verbose callers print them as separate blocks.
   */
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

    sb.append(lineSeparator())
        .append(ERROR_MESSAGE_DELIMITER)
        .append("Stack Trace:")
        .append(lineSeparator())
        .append(error.getStackTrace())
        .append(lineSeparator());
  }

  /**
   * Follows the failure-during-handling chain recursively and stops at a null inner error. Each
   * inner error gets a full block, followed by its own inner error and its children, so the output
   * is depth-first.
   */
  private static void appendVerboseInnerError(StringBuilder sb, BatchError innerError) {
    if (innerError == null) {
      return;
    }

    sb.append(lineSeparator()).append("Inner error:").append(lineSeparator());
    appendErrorBlock(sb, innerError, true);
    appendVerboseInnerError(sb, innerError.getFailureDuringHandling());
    appendVerboseChildErrors(sb, innerError.getChildErrors());
  }

  private static void appendVerboseChildErrors(StringBuilder sb, List<BatchError> childErrors) {
    if (childErrors == null || childErrors.isEmpty()) {
      return;
    }

    // Numbers children from one, for example 'Child error 2 of 3:'. Each child's inner error and
    // children are expanded before the next child is printed.
    for (int i = 0; i < childErrors.size(); i++) {
      BatchError childError = childErrors.get(i);
      sb.append(lineSeparator()).append("Child error ").append(i + 1).append(" of ").append(childErrors.size()).append(":")
          .append(lineSeparator());
      appendErrorBlock(sb, childError, true);

      appendVerboseInnerError(sb, childError.getFailureDuringHandling());
      appendVerboseChildErrors(sb, childError.getChildErrors());
    }
  }

  private static String getFailureDuringHandlingMessage(BatchError error) {
    if (error != null) {
      // A single summary line holding the type and description; errors nested under this inner
      // error are not shown in this form.
      return lineSeparator() + "Inner error           : " + error.getErrorType() + " - " + error.getDetailedDescription();
    }

    return "";
  }

  /**
   * Returns empty text for a null or empty list. Otherwise it returns a line with the count of
   * direct children, followed by the grouped tree starting at depth one.
   */
  private static String getChildErrorsMessage(List<BatchError> childErrors) {
    if (childErrors == null || childErrors.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();

    sb.append(lineSeparator()).append("Child errors          : ").append(childErrors.size());

    appendChildErrors(sb, childErrors, 1);

    return sb.toString();
  }

  /**
   * Groups siblings by type plus description and keeps first-seen order. Example: children A/x,
   * B/y, A/x at depth 1 give '  - A - x - (x2)' and '  - B - y'. Only the first A/x is expanded
   * further, with its children indented by two more spaces.
   */
  private static void appendChildErrors(StringBuilder sb, List<BatchError> childErrors, int depth) {
    if (childErrors == null || childErrors.isEmpty()) {
      return;
    }

    String indent = "  ".repeat(depth);

    // Group errors by unique identifier (errorType + detailed description)
    Map<String, Long> groupedCounts = childErrors.stream()
        .collect(Collectors.groupingBy(
                                       e -> e.getErrorType() + " - " + e.getDetailedDescription(),
                                       LinkedHashMap::new,
                                       Collectors.counting()));

    // Store first occurrence of each group for extracting child errors
    Map<String, BatchError> firstErrorOfGroup = new LinkedHashMap<>();
    // putIfAbsent keeps the earliest error for each key, the same error whose position fixed that
    // group's order in groupedCounts.
    for (BatchError error : childErrors) {
      String key = error.getErrorType() + " - " + error.getDetailedDescription();
      firstErrorOfGroup.putIfAbsent(key, error);
    }

    // Output grouped errors with counts
    for (Map.Entry<String, Long> entry : groupedCounts.entrySet()) {
      sb.append(lineSeparator())
          .append(indent)
          .append("- ").append(entry.getKey());

      if (entry.getValue() > 1) {
        sb.append(" - (x").append(entry.getValue()).append(")");
      }

      // Recursively append child errors only for the first occurrence
      BatchError representative = firstErrorOfGroup.get(entry.getKey());
      // Children of later duplicates in a group are never printed, even where they differ from the
      // representative's children.
      if (representative != null && representative.getChildErrors() != null && !representative.getChildErrors().isEmpty()) {
        appendChildErrors(sb, representative.getChildErrors(), depth + 1);
      }
    }
  }

  /**
   * Removes from each frame everything from the first colon followed by whitespace, then trims.
   * Example: 'java.lang.IllegalStateException: boom' becomes 'java.lang.IllegalStateException'. A
   * frame like '\tat a.B.c(B.java:10)' keeps its line number, because that colon is followed by a
   * digit, and is trimmed to 'at a.B.c(B.java:10)'.
   */
  public static String getFullStackTraceWithoutMessages(Throwable throwable) {
    StringBuilder builder = new StringBuilder();
    String[] stackFrames = ExceptionUtils.getStackFrames(throwable);
    for (String frame : stackFrames) {
      String line = frame.replaceAll(":\\s+([\\w\\s]*.*)", "").trim();
      builder.append(line).append(System.lineSeparator());
    }
    return builder.toString();
  }

  /**
   * Applies the same per-line rule to an already rendered trace, splitting lines only on the
   * platform line separator.
   */
  public static String getFullStackTraceWithoutMessages(String stackTrace) {
    StringBuilder builder = new StringBuilder();
    String[] stackFrames = stackTrace.split(System.lineSeparator());
    for (String frame : stackFrames) {
      String line = frame.replaceAll(":\\s+([\\w\\s]*.*)", "").trim();
      builder.append(line).append(System.lineSeparator());
    }
    return builder.toString();
  }

  /**
   * Commits the work on a block on the context transaction
   *
   * @param ctx the transaction context
   */
  public static void commit(BatchTransactionContext ctx) {
    try {
      ctx.commit();
    } catch (ResourceManagerException e) {
      logResourceException(ctx, "commit", e);
      rollback(ctx);
    }
  }

  /**
   * Acknowledges one record and commits only when that acknowledgement completes the block; until
   * then the transaction stays open.
   */
  public static void singleAckAndCommitIfNecessary(BatchTransactionContext ctx) {
    ctx.ackSingleRecordProcessed();
    if (ctx.isBlockCompleted()) {
      commit(ctx);
    }
  }

  public static void rollback(BatchTransactionContext ctx) {
    try {
      ctx.rollback();
    } catch (ResourceManagerException e) {
      logResourceException(ctx, "rollback", e);
    }
  }

  /**
   * Releases each record's completion-callback consumer first, whether or not a rollback follows.
   * When rolling back, the listener is notified in a finally block, so the block still reaches
   * onSteppingQueueDispatch even if rollback throws a runtime exception. A null or empty block is
   * not reported.
   */
  public static void completeWorkOnBlock(List<Record> block, boolean shouldRollback, BatchProcessingListener listener,
                                         BatchTransactionContext ctx) {
    if (block != null) {
      block.forEach(record -> {
        if (record.getCompletionCallback() != null) {
          record.getCompletionCallback().decrementConsumers();
        }
      });
    }

    if (shouldRollback) {
      try {
        rollback(ctx);
      } finally {
        if (listener != null && block != null && !block.isEmpty()) {
          listener.onSteppingQueueDispatch(ctx.getJobInstance(), block);
        }
      }
    }
  }

  /**
   * Resolves in order: the error carried by an ErrorWrapperException, then the first
   * MessagingException in the cause chain, then a new error of the batch error type built from the
   * exception itself.
   */
  public static BatchError extractError(Exception exception) {
    if (exception instanceof ErrorWrapperException) {
      ErrorWrapperException errorWrapperException = (ErrorWrapperException) exception;
      return errorWrapperException.getError();
    }

    Throwable t = findMessagingException(exception);
    if (t instanceof MessagingException) {
      return DefaultBatchError.fromMessagingException((MessagingException) t);
    }

    return DefaultBatchError.fromError(ErrorBuilder.builder(exception).errorType(BatchErrorTypes.BATCH_ERROR_TYPE).build());
  }

  /**
   * The seen set stops cause cycles. The result is the first MessagingException, or null at the
   * end of the chain. If a cycle closes, it is the repeated throwable, which has already failed
   * the instanceof check, so the caller falls through to the generic error.
   */
  private static Throwable findMessagingException(Throwable exception) {
    Set<Throwable> seen = new HashSet<>();
    while (exception != null && seen.add(exception)) {
      if (exception instanceof MessagingException) {
        return exception;
      }
      exception = exception.getCause();
    }
    return exception;
  }

  private static void logResourceException(BatchTransactionContext ctx, String operation, Exception e) {
    LOGGER.error(format("Could not %s transaction for processing block '%s' processing instance '%s' of job '%s'",
                        operation,
                        ctx.getId(), ctx.getJobInstance().getId(), ctx.getJobInstance().getOwnerJobName()),
                 e);
  }

  /**
   * Returns len copies of the character, or an empty string when len is zero or negative.
   */
  private static String repeat(char c, int len) {
    String str = String.valueOf(c);
    if (str == null) {
      return null;
    }
    if (len <= 0) {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < len; i++) {
      builder.append(str);
    }
    return builder.toString();
  }

}
