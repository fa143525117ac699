package com.garletia.mule.runtime.module.batch.api.record;

import com.garletia.mule.runtime.module.batch.BatchProperties;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.record.RecordWithErrors;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.annotation.NoExtend;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * A record is a unit of data that is processed within a batch step. A record has a single payload with its attributes, and
 * many variables. It also keeps track of the steps that processed it and the failures that happened in them.
 */
@NoExtend
public class Record implements Serializable, RecordWithErrors {

  private static final long serialVersionUID = 344076031373316391L;

  private TypedValue<Object> payload;
  private TypedValue<Object> attributes;

  private final Map<String, TypedValue<?>> variables;
  /**
   * Legacy exceptions are transient and are lost when the record is serialized; stepErrors is
   * kept.
   */
  private final transient Map<String, Exception> stepExceptions;
  private final Map<String, BatchError> stepErrors;
  /**
   * Insertion order records the order steps processed the record, which the first/last lookups
   * rely on; a step added twice keeps its first position.
   */
  private final Set<String> processedSteps;
  private String currentStepId;
  /**
   * The completion tracker is not serialized and is null after deserialization unless set again.
   */
  private transient RecordCompletionTracker completionCallback;

  public Record() {
    // Variables are concurrent, while step failure maps and processed steps are plain collections.
    variables = new ConcurrentHashMap<>();
    stepExceptions = new HashMap<>();
    stepErrors = new HashMap<>();
    processedSteps = new LinkedHashSet<>();
    completionCallback = new RecordCompletableFuture();
  }

  public Record(TypedValue<Object> payload) {
    this(payload, null);
  }

  public Record(TypedValue<Object> payload, TypedValue<Object> attributes) {
    this();
    this.payload = payload;

    this.attributes = attributes;
  }

  /**
   * @return the payload of the record
   */
  public TypedValue<Object> getPayload() {
    return payload;
  }

  /**
   * @return the attributes of the record
   */
  public TypedValue<Object> getAttributes() {
    return attributes;
  }

  /**
   * Changes the {@link #payload} value for the record
   *
   * @param payload new payload value
   */
  public void setPayload(TypedValue<Object> payload) {
    // Setting only the payload clears the attributes.
    setPayload(payload, null);
  }

  public void setPayload(TypedValue<Object> payload, TypedValue<Object> attributes) {
    this.payload = payload;
    this.attributes = attributes;
  }

  /**
   * Retrieves a variable from the record
   *
   * @param key variable key
   * @param <T> type variable type
   * @return the value of the provided variable
   */
  public <T> TypedValue<T> getVariable(String key) {
    return (TypedValue<T>) variables.get(key);
  }

  /**
   * Removes a variable
   *
   * @param key variable key
   * @return the value of the variable removed or null if it didn't exist
   */
  public Object removeVariable(String key) {
    return variables.remove(key);
  }

  /**
   * @return unmodifiable map with the variables in the record.
   */
  public Map<String, TypedValue<?>> getAllVariables() {
    return Collections.unmodifiableMap(variables);
  }

  /**
   * Update the record with the {@link CoreEvent} result of processing it in the scope of a Step.
   * <p/>
   * Payload, attributes and variables are updated, overriding original values.
   *
   * @param event the processed event in the scope of a step.
   */
  public void updateWith(CoreEvent event) {
    final Message message = event.getMessage();

    setPayload(message.getPayload(), message.getAttributes());
    replaceVariables(event.getVariables());
  }

  public void updateWith(RecordELAdapter adapter) {
    Map<String, TypedValue<?>> updatedVars = new HashMap<>();
    adapter.getVars().forEach((k, v) -> {
      TypedValue<?> current = this.variables.get(k);

      // A variable whose value object is unchanged keeps its existing TypedValue and its data
      // type; a new or changed value is rewrapped, and a null value drops the variable.
      if (current == null || current.getValue() != v) {
        current = v != null ? TypedValue.of(v) : null;
      }

      if (current != null) {
        updatedVars.put(k, current);
      }
    });

    replaceVariables(updatedVars);
  }

  /**
   * @param newVariables the new variables to be set
   */
  public void replaceVariables(final Map<String, TypedValue<?>> newVariables) {
    // All current variables are dropped first; internal batch variables in the new map are never
    // copied in.
    variables.clear();
    newVariables.forEach((k, v) -> {
      if (!BatchProperties.ALL_INTERNAL_VARS.contains(k)) {
        variables.put(k, v);
      }
    });
  }

  /**
   * Marks the record as having failed in the given step.
   *
   * @param step      The step in which the record failed
   * @param exception The failure
   * @deprecated since 4.11, use {@link #markAsFailedInStep(BatchStep, BatchError)} instead
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Record markAsFailedInStep(BatchStep step, Exception exception) {
    // With no step given, the failure is keyed by the current step id.
    stepExceptions.put(step != null ? step.getName() : currentStepId, exception);
    return this;
  }

  /**
   * Marks the record as having failed in the given step.
   *
   * @param step  The step in which the record failed
   * @param error The failure error
   */
  public Record markAsFailedInStep(BatchStep step, BatchError error) {
    stepErrors.put(step != null ? step.getName() : currentStepId, error);
    return this;
  }

  public Record markAsProcessedByStep(BatchStep step) {
    processedSteps.add(step.getName());
    return this;
  }

  /**
   * @return the number of steps in which this record has failed
   */
  public int getFailedStepsCount() {
    // Counts only BatchError failures, not legacy exceptions.
    return stepErrors.size();
  }

  /**
   * Returns the exception for the given step, if any
   *
   * @param stepName The step name
   * @return the exception for the given step
   * @deprecated since 4.11, use {@link #getErrorForStep(String)} instead
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Exception getExceptionForStep(String stepName) {
    return stepExceptions.get(stepName);
  }

  /**
   * Returns the error for the given step, if any
   *
   * @param stepName The step name
   * @return the error for the given step
   */
  public BatchError getErrorForStep(String stepName) {
    return stepErrors.get(stepName);
  }

  /**
   * Returns a map with the exceptions that happened for each step in this batch job instance. The key for each exception in the
   * map is the name of the step that produced it.
   *
   * @return map with the exceptions that happened for each step in this batch job instance.
   * @deprecated since 4.11, use {@link #getStepErrors()} instead
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Map<String, Exception> getStepExceptions() {
    // Returns a snapshot copy, so later failures do not show in the returned map.
    return Collections.unmodifiableMap(new HashMap<>(stepExceptions));
  }

  /**
   * Returns a map with the failures that happened for each step in this batch job instance. The key for each failure in the map
   * is the name of the step that produced it.
   *
   * @return map with the failures that happened for each step in this batch job instance.
   */
  public Map<String, BatchError> getStepErrors() {
    return Collections.unmodifiableMap(new HashMap<>(stepErrors));
  }

  /**
   * returns the record's first exception in processing order from the started step to the ended step, if any.
   *
   * @return the record's first exception.
   * @deprecated since 4.11, use {@link #getFirstError()} instead
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Exception getFirstException() {
    // Only steps that processed the record are checked, in processing order; a failure keyed by a
    // step never marked processed is not found here.
    return processedSteps.stream()
        .map(this::getExceptionForStep)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  /**
   * returns the record's first failure in processing order from the started step to the ended step, if any.
   *
   * @return the record's first failure.
   */
  public BatchError getFirstError() {
    return processedSteps.stream()
        .map(this::getErrorForStep)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  /**
   * returns the record's last exception in processing order from the started step to the ended step, if any.
   *
   * @return the record's last exception.
   * @deprecated since 4.11, use {@link #getLastError()} instead
   */
  @Deprecated(since = "4.11", forRemoval = true)
  public Exception getLastException() {
    // Keeps the last non-null failure in processing order.
    return processedSteps.stream()
        .map(this::getExceptionForStep)
        .filter(Objects::nonNull)
        .reduce((first, second) -> second)
        .orElse(null);
  }

  /**
   * returns the record's last failure in processing order from the started step to the ended step, if any.
   *
   * @return the record's last failure.
   */
  public BatchError getLastError() {
    return processedSteps.stream()
        .map(this::getErrorForStep)
        .filter(Objects::nonNull)
        .reduce((first, second) -> second)
        .orElse(null);
  }

  public TypedValue<?> addVariable(String key, TypedValue<?> value) {
    // A null value, or one wrapping null, removes the variable; the previous value is returned
    // either way.
    if (value == null || value.getValue() == null) {
      return variables.remove(key);
    } else {
      return variables.put(key, value);
    }
  }

  @Override
  public boolean hasErrors() {
    // Only BatchError failures count, not legacy exceptions.
    return !stepErrors.isEmpty();
  }

  /**
   * Tells if it has failed the provided step.
   *
   * @param step The step in which the record may have failed
   * @return if it has failed the provided step
   */
  public boolean isFailedFor(BatchStep step) {
    return stepErrors.get(step.getName()) != null;
  }

  public String getCurrentStepId() {
    return currentStepId;
  }

  public void setCurrentStepId(String currentStepId) {
    this.currentStepId = currentStepId;
  }

  public RecordCompletionTracker getCompletionCallback() {
    return completionCallback;
  }

  public void setCompletionCallback(RecordCompletionTracker completionCallback) {
    this.completionCallback = completionCallback;
  }
}
