/*
 * Kryo serializer for batch Record objects that reaches Record's private fields by reflection, so
 * a record can be rebuilt from its no-argument constructor. write emits attributes, current step
 * id, payload, processed steps and step errors, then an optional length-prefixed block of step
 * exceptions produced by the injected ObjectSerializer's internal protocol, and finally variables.
 * read must consume these in exactly that order. The stepErrors slot is decoded as either a map of
 * BatchError or a map of exceptions, and that outcome decides whether read expects the exceptions
 * block.
 */
package com.garletia.mule.runtime.module.batch.internal.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.serialization.ObjectSerializer;

public class RecordSerializer extends Serializer<Record> {

  /**
   * Supplies the internal protocol for the step-exceptions block on both write and read, so reader
   * and writer must use a matching protocol for the bytes to round-trip.
   */
  private final ObjectSerializer defaultSerializer;


  public RecordSerializer(ObjectSerializer defaultSerializer) {
    this.defaultSerializer = defaultSerializer;
  }

  @Override
  public void write(Kryo kryo, Output output, Record record) {
    kryo.writeObjectOrNull(output, record.getAttributes(), TypedValue.class);
    kryo.writeObjectOrNull(output, record.getCurrentStepId(), String.class);
    // Payload and the members after it are taken from the fields by reflection rather than through
    // getters, so the values written are exactly what Record holds.
    kryo.writeObjectOrNull(output, getField(record, "payload"), TypedValue.class);
    kryo.writeClassAndObject(output, getField(record, "processedSteps"));
    kryo.writeClassAndObject(output, getField(record, "stepErrors"));
    // The block is written only when step errors exist. read derives the same condition from the
    // stepErrors slot it has just decoded, so the two checks must stay in step or variables would
    // be read from the wrong position.
    if (!record.getStepErrors().isEmpty()) {
      // The step exceptions are written with the default serializer instead of kryo
      writeStepExceptionsWithJavaSerialization(output, (Map<String, Exception>) getField(record, "stepExceptions"));
    }
    kryo.writeClassAndObject(output, getField(record, "variables"));
  }

  @Override
  public Record read(Kryo kryo, Input input, Class<Record> type) {
    Record record = new Record();
    // Registers the new instance with Kryo before any nested reads, so references back to this
    // record inside its fields resolve to this object.
    kryo.reference(record);

    TypedValue<Object> attributes = (TypedValue<Object>) kryo.readObjectOrNull(input, TypedValue.class);
    String currentStepId = kryo.readObjectOrNull(input, String.class);
    TypedValue<Object> payload = (TypedValue<Object>) kryo.readObjectOrNull(input, TypedValue.class);
    Set<String> processedSteps = (Set<String>) kryo.readClassAndObject(input);
    Object value = kryo.readClassAndObject(input);
    // Normalizes the slot: null or an empty map gives a fresh empty map, a map of BatchError is
    // used as is, and a map of exceptions yields the errors extracted from them.
    Map<String, BatchError> stepErrors = readErrorsOrExceptions(value);
    Map<String, Exception> stepExceptions;
    // The trailing block is read only when errors exist and the slot held BatchError values.
    // Because the emptiness check runs first, isExceptions only ever sees a non-empty map.
    // Example: {s1 -> BatchError} reads the length-prefixed block, while {s1 -> Exception} reuses
    // that map as the exceptions and reads no block.
    if (!stepErrors.isEmpty() && !isExceptions(value)) {
      // The step exceptions were written with the default serializer instead of kryo
      stepExceptions = readStepExceptionsWithJavaSerialization(input);
    } else {
      // The field read may already hold the exceptions themselves
      stepExceptions = (Map<String, Exception>) value;
    }
    // Variables come last in both methods, after the optional block.
    Map<String, TypedValue<?>> variables = (Map<String, TypedValue<?>>) kryo.readClassAndObject(input);

    // Fields are assigned only after every value has been read, so a failure partway through never
    // leaves a half-filled record to the caller.
    setField(record, "attributes", attributes);
    setField(record, "currentStepId", currentStepId);
    setField(record, "payload", payload);
    setField(record, "processedSteps", processedSteps);
    setField(record, "stepErrors", stepErrors);
    setField(record, "stepExceptions", stepExceptions);
    setField(record, "variables", variables);
    return record;
  }

  /**
   * Looks up the declared field by name on every call and opens it with setAccessible. A renamed
   * or missing field, or refused access, surfaces as IllegalStateException naming the field.
   */
  private Object getField(Record record, String fieldName) {
    try {
      Field field = Record.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.get(record);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new IllegalStateException("Failed to get field: " + fieldName, e);
    }
  }

  /**
   * Same lookup as getField but assigns the value; the name strings here and in write must match
   * Record's field names exactly.
   */
  private void setField(Record record, String fieldName, Object value) {
    try {
      Field field = Record.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(record, value);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new IllegalStateException("Failed to set field: " + fieldName, e);
    }
  }

  /**
   * Writes the byte count as an int ahead of the bytes, so read can take exactly that many before
   * moving on to the variables.
   */
  private void writeStepExceptionsWithJavaSerialization(Output output, Map<String, Exception> stepExceptions) {
    byte[] bytes = defaultSerializer.getInternalProtocol().serialize(stepExceptions);
    output.writeInt(bytes.length);
    output.writeBytes(bytes);
  }

  /**
   * Mirror of the writer: reads the count, then that many bytes, and hands them to the same
   * internal protocol.
   */
  private Map<String, Exception> readStepExceptionsWithJavaSerialization(Input input) {
    int length = input.readInt();
    byte[] bytes = input.readBytes(length);
    return defaultSerializer.getInternalProtocol().deserialize(bytes);
  }

  /**
   * Reads the step errors from the given value. If the value holds exceptions instead of errors, the errors are extracted from
   * those exceptions.
   */
  private Map<String, BatchError> readErrorsOrExceptions(Object value) {
    if (value == null) {
      return new HashMap<>();
    } else if (value instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>) value;
      if (map.isEmpty()) {
        return new HashMap<>();
      } else {
        // We're going to assume all instance types of the values are equal, and just peek on the first entry type
        Object firstValue = map.values().iterator().next();

        // A null first value matches neither branch and ends in the IllegalStateException below.
        if (firstValue instanceof BatchError) {
          // No need to deserialize manually, it already was deserialized
          return (Map<String, BatchError>) value;
        } else if (firstValue instanceof Exception) {
          // Extract the batch error from each exception
          Map<String, Exception> exceptions = (Map<String, Exception>) value;
          Map<String, BatchError> errors = new HashMap<>();
          for (Map.Entry<String, Exception> entry : exceptions.entrySet()) {
            BatchError error = BatchUtils.extractError(entry.getValue());
            // Exceptions from which no BatchError can be extracted are dropped, so the result can
            // have fewer entries than the input map.
            if (error != null) {
              errors.put(entry.getKey(), error);
            }
          }
          return errors;
        } else {
          throw new IllegalStateException("Unexpected type for stepErrors/stepExceptions field: " + value.getClass().getName());
        }
      }
    } else {
      throw new IllegalStateException("Unexpected type for stepErrors/stepExceptions field: " + value.getClass().getName());
    }
  }

  /**
   * Decides from the first value alone, like readErrorsOrExceptions. read calls it only once
   * stepErrors is non-empty, which guarantees a non-empty map here.
   */
  private boolean isExceptions(Object value) {
    if (value instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>) value;
      Object firstValue = map.values().iterator().next();
      return firstValue instanceof Exception;
    } else {
      throw new IllegalStateException("Unexpected type for stepErrors/stepExceptions field: " + value.getClass().getName());
    }
  }

}
