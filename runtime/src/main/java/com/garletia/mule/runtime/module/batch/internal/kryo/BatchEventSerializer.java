package com.garletia.mule.runtime.module.batch.internal.kryo;

import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;

/**
 * Kryo form of the batch events: correlation id, variables, then security context and span (left out by the legacy form).
 */
public class BatchEventSerializer extends Serializer<BatchEvent> {

  /**
   * Only read consults this flag, and write always emits all four fields. Because the flag is per
   * thread, switching one reader to legacy leaves other threads unaffected.
   */
  private static final ThreadLocal<Boolean> LEGACY = ThreadLocal.withInitial(() -> false);

  private final Kryo kryo;

  public BatchEventSerializer(Kryo kryo) {
    this.kryo = kryo;
  }

  /** Reads on this thread use the older form, which has neither security context nor span. */
  public static void setLegacyBatchEventSerializer() {
    LEGACY.set(true);
  }

  /**
   * remove rather than set(false), so pooled threads keep no value. The initial false applies
   * again on the next get.
   */
  public static void unsetLegacyBatchEventSerializer() {
    LEGACY.remove();
  }

  @Override
  public void write(Kryo kryo, Output output, BatchEvent event) {
    output.writeString(event.getCorrelationId());
    // Copied into a HashMap, so the written class is always HashMap whatever map the event holds.
    kryo.writeClassAndObject(output, new HashMap<>(event.getVariables()));
    // An absent security context or a plain event still writes a null slot, which keeps the layout
    // at four fields.
    kryo.writeClassAndObject(output, event.getSecurityContext().orElse(null));
    kryo.writeClassAndObject(output, event instanceof BatchEventWithSpan
        ? new HashMap<>(((BatchEventWithSpan) event).getSerializedBatchJobInstanceSpan())
        : null);
  }

  @Override
  public BatchEvent read(Kryo kryo, Input input, Class<BatchEvent> type) {
    String correlationId = input.readString();
    Map<String, TypedValue<?>> variables = (Map<String, TypedValue<?>>) kryo.readClassAndObject(input);
    SecurityContext securityContext = null;
    Map<String, String> span = null;
    // The read order must match write: correlation id, variables, security context, span.
    if (!LEGACY.get()) {
      securityContext = (SecurityContext) kryo.readClassAndObject(input);
      span = (Map<String, String>) kryo.readClassAndObject(input);
    }

    // BatchEventWithSpan is tested before BatchEventWithSecurity. A plain BatchEvent is built
    // without the security context even when one was read.
    if (BatchEventWithSpan.class.isAssignableFrom(type)) {
      BatchEventWithSpan event = create(BatchEventWithSpan.class, correlationId, variables, securityContext);
      event.setSerializedBatchJobInstanceSpan(span);
      return event;
    } else if (BatchEventWithSecurity.class.isAssignableFrom(type)) {
      return create(BatchEventWithSecurity.class, correlationId, variables, securityContext);
    }
    return create(BatchEvent.class, correlationId, variables, null);
  }

  /**
   * Builds through declared constructors: (String, Map) for BatchEvent and (String, Map,
   * SecurityContext) for the others. A missing constructor becomes an IllegalStateException.
   */
  private <T extends BatchEvent> T create(Class<T> type, String correlationId, Map<String, TypedValue<?>> variables,
                                          SecurityContext securityContext) {
    try {
      if (type == BatchEvent.class) {
        Constructor<T> c = type.getDeclaredConstructor(String.class, Map.class);
        c.setAccessible(true);
        return c.newInstance(correlationId, variables);
      }
      Constructor<T> c = type.getDeclaredConstructor(String.class, Map.class, SecurityContext.class);
      c.setAccessible(true);
      return c.newInstance(correlationId, variables, securityContext);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not read batch event of type " + type.getName(), e);
    }
  }
}
