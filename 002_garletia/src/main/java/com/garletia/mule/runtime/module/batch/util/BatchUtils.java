package com.garletia.mule.runtime.module.batch.util;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.BatchProperties;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.exception.BatchException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.ExceptionHelper;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utilities used across batch components.
 */
public abstract class BatchUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchUtils.class);

  /**
   * Obtains the {@link Record} being processed, looking first at the internal record variable and then at the payload.
   *
   * @param event the event to take the record from
   * @return the {@link Record} found in the event
   * @throws IllegalStateException if the event carries no record
   */
  public static Record getRecord(CoreEvent event) {
    // The internal variable takes precedence over the payload, so a step that replaced the payload
    // still resolves the record it is working on.
    Object payload = CoreEvent.getVariableValueOrNull("_mule_batch_INTERNAL_record", event);
    if (payload instanceof Record) {
      return (Record) payload;
    }
    // Fallback for contexts where the record itself travels as the payload rather than in the
    // internal variable.
    payload = event.getMessage().getPayload().getValue();
    if (payload instanceof Record) {
      return (Record) payload;
    } else {
      throw noRecordException();
    }
  }

  /**
   * Obtains the {@link Record} being processed, looking first at the internal record variable and then at the payload.
   *
   * @param bindingContext the binding context to take the record from
   * @return the {@link Record} found in the binding context
   * @throws IllegalStateException if the binding context carries no record
   */
  public static Record getRecord(BindingContext bindingContext) {
    // An absent "vars" binding yields an empty Optional, so the lookup falls through to the
    // payload instead of failing.
    Optional<Map<String, TypedValue>> vars = lookup("vars", bindingContext);
    Optional<Record> record = getVariable("_mule_batch_INTERNAL_record", vars);
    if (!record.isPresent()) {
      record = lookup("payload", bindingContext);
    }
    // Neither the variable nor the payload held a value, so there is no record to return.
    return record.orElseThrow(() -> noRecordException());
  }

  /**
   * The cast to T is unchecked; a caller expecting a Record gets a ClassCastException only when
   * the value is used, not here.
   */
  @SuppressWarnings("unchecked")
  private static <T> Optional<T> getVariable(String name, Optional<Map<String, TypedValue>> vars) {
    // A key present with a null TypedValue would fail with a NullPointerException on getValue, and
    // a null inner value makes Optional.of throw.
    if (vars.isPresent() && vars.get().containsKey(name)) {
      return Optional.of(vars.get().get(name).getValue());
    }
    return Optional.empty();
  }

  /**
   * The message refers to recordVars() because the binding-context lookup is reached from
   * expression evaluation.
   */
  private static RuntimeException noRecordException() {
    return new IllegalStateException("No record available in context. recordVars() function can only be used inside a batch step.");
  }

  /**
   * Unchecked for the same reason as getVariable: the payload type is not verified against T.
   */
  @SuppressWarnings("unchecked")
  private static <T> Optional<T> lookup(String key, BindingContext bindingContext) {
    return bindingContext.lookup(key)
        .map(TypedValue::getValue);
  }

  /**
   * Ensures that the given exception is a {@link BatchException}. If that's not the case, then a new {@link BatchException} is
   * created using the given one as a cause.
   *
   * @param e           the caught {@link Exception}.
   * @param jobInstance the job instance in which the exception happened.
   * @return a {@link BatchException} to be rethrown.
   */
  public static BatchException toBatchException(Exception e, BatchJobInstanceAdapter jobInstance) {
    // Existing BatchException instances pass through unchanged so they are not wrapped twice.
    return (e instanceof BatchException) ? (BatchException) e : new BatchException(e, jobInstance);
  }

  /**
   * Creates a {@link Record} for the given value, carrying the variables of the current {@link CoreEvent} without the internal
   * batch variables.
   *
   * @param event the event whose variables are copied into the record
   * @param value a {@link Message}, a {@link TypedValue} or any other object to wrap in the record
   * @return the new {@link Record}
   */
  public static Record toRecord(CoreEvent event, Object value) {
    // A Message keeps both its payload and its attributes; a bare TypedValue keeps its data type;
    // anything else is wrapped with TypedValue.of.
    Record record;
    if (value instanceof Message) {
      Message message = (Message) value;
      record = new Record(message.getPayload(), message.getAttributes());
    } else if (value instanceof TypedValue) {
      record = new Record((TypedValue<?>) value);
    } else {
      record = new Record(TypedValue.of(value));
    }
    // Variables are copied first and the internal ones stripped afterwards, so batch bookkeeping
    // never leaks into the user-visible record variables.
    record.replaceVariables(event.getVariables());
    BatchProperties.ALL_INTERNAL_VARS.forEach(record::removeVariable);
    return record;
  }

  /**
   * Creates a message for a failure with a record on batch step within a job instance combining the job name, step, instance and
   * the specific exception found.
   * <p>
   * This method should only be called from the error management facilities of each step when they consider the failure log to be
   * logged.
   *
   * @param jobInstance the job instance id that had a problem on one step.
   * @param step        the step where this records failed.
   * @param exception   exception that caused the failure.
   * @return a log message for this type of failure on this job instance and step.
   */
  public static String buildExceptionLogMessage(BatchJobInstance jobInstance, BatchStep step, Exception exception) {
    StringBuilder builder = new StringBuilder();
    builder.append("Found exception processing record on step '")
        .append(step.getName())
        .append("' for job instance '")
        .append(jobInstance.getId())
        .append("' of job '")
        .append(jobInstance.getOwnerJobName())
        .append("'.\nThis is the first record to show this exception on this step for this job instance.")
        .append(" Subsequent records with the same failures ")
        .append("will not be logged for performance and log readability reasons:")
        .append(System.lineSeparator());

    // A Mule exception in the cause chain already carries a detailed message; otherwise the raw
    // message and stack trace are appended.
    MuleException muleException = ExceptionHelper.getRootMuleException(exception);
    if (muleException != null) {
      builder.append(muleException.getDetailedMessage());
    } else {
      builder.append(exception.getMessage()).append(System.lineSeparator());
      builder.append(ExceptionUtils.getFullStackTraceWithoutMessages(exception));
    }

    return builder.toString();
  }

  /**
   * Commits the {@link BatchTransactionContext}, logging an error if it couldn't be committed. When that error happens, the
   * transaction is rolled back.
   */
  public static void commit(BatchTransactionContext ctx) {
    try {
      ctx.commit();
    } catch (ResourceManagerException e) {
      // A failed commit is logged, not rethrown, and the block is rolled back so its work is not
      // left half applied.
      logResourceException(ctx, "commit", e);
      rollback(ctx);
    }
  }

  /**
   * Ack one new record being processed and commits if the block is considered completed.
   *
   * @param ctx transactional context to update and commit
   */
  public static void singleAckAndCommitIfNecessary(BatchTransactionContext ctx) {
    ctx.ackSingleRecordProcessed();
    // Commit only happens once the whole block has been acknowledged, so one commit covers many
    // records.
    if (ctx.isBlockCompleted()) {
      commit(ctx);
    }
  }

  /**
   * Rolls back the {@link BatchTransactionContext}. If the rollback can't be completed successfully, an error is logged.
   */
  public static void rollback(BatchTransactionContext ctx) {
    try {
      ctx.rollback();
    } catch (ResourceManagerException e) {
      // Rollback failures are only logged; callers see no exception.
      logResourceException(ctx, "rollback", e);
    }
  }

  /**
   * Calls the completion callback on the records of the block and, if requested, rolls back the transaction.
   *
   * @param block           records of the processed block
   * @param shouldRollback  true if transaction context should be rolled back
   * @param listener        listener to notify about the dispatching of the processed block after a rollback
   * @param ctx             transaction to update
   */
  public static void completeWorkOnBlock(List<Record> block, boolean shouldRollback, BatchProcessingListener listener,
                                         BatchTransactionContext ctx) {
    // A null block is tolerated: callbacks are skipped but the rollback below still runs.
    if (block != null) {
      // we report the error to the callback to ensure that openBatchStepCount is properly decremented and that the job
      // doesn't go into an endless loop in OPEN state
      block.forEach(record -> {
        if (record.getCompletionCallback() != null) {
          record.getCompletionCallback().decrementConsumers();
        }
      });
    }

    // The listener is notified in finally so the block is dispatched even if rollback throws a
    // runtime exception.
    if (shouldRollback) {
      try {
        rollback(ctx);
      } finally {
        // Empty or missing blocks are not dispatched.
        if (listener != null && block != null && !block.isEmpty()) {
          listener.onSteppingQueueDispatch(ctx.getJobInstance(), block);
        }
      }
    }
  }

  private static void logResourceException(BatchTransactionContext ctx, String operation, Exception e) {
    LOGGER.error(String.format("Could not %s transaction for processing block '%s' processing instance '%s' of job '%s'",
                               operation,
                               ctx.getId(),
                               ctx.getJobInstance().getId(),
                               ctx.getJobInstance().getOwnerJobName()),
                 e);
  }
}
