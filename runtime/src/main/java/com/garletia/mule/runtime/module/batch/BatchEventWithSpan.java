package com.garletia.mule.runtime.module.batch;

import static java.util.Collections.emptyMap;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * A batch event that also keeps the trace context of the job instance.
 */
public class BatchEventWithSpan extends BatchEventWithSecurity {

  private static final long serialVersionUID = -4151187592616337350L;

  /**
   * Never null: it starts empty and the setter turns null into an empty map.
   */
  private Map<String, String> serializedBatchJobInstanceSpan = emptyMap();

  protected BatchEventWithSpan(String correlationId, Map<String, TypedValue<?>> variables, SecurityContext securityContext) {
    super(correlationId, variables, securityContext);
  }

  public static BatchEventWithSpan of(CoreEvent event) {
    return new BatchEventWithSpan(event.getContext().getCorrelationId(), new HashMap<>(event.getVariables()),
                                  event.getSecurityContext()).keepLoggingVariables(event);
  }

  /** The trace context of the job instance's span, so the events of its records join that trace. */
  public Map<String, String> getSerializedBatchJobInstanceSpan() {
    return serializedBatchJobInstanceSpan;
  }

  public void setSerializedBatchJobInstanceSpan(Map<String, String> serializedBatchJobInstanceSpan) {
    // The map is copied, so later changes to the caller's map don't reach this event. The getter
    // returns this map directly, and it is immutable when empty.
    this.serializedBatchJobInstanceSpan =
        serializedBatchJobInstanceSpan != null ? new HashMap<>(serializedBatchJobInstanceSpan) : emptyMap();
  }
}
