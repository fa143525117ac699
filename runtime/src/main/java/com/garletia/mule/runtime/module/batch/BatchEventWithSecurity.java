package com.garletia.mule.runtime.module.batch;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * A batch event that also keeps the security context of the event that started the instance.
 */
public class BatchEventWithSecurity extends BatchEvent {

  private static final long serialVersionUID = 6436279826316542017L;

  private final SecurityContext securityContext;

  protected BatchEventWithSecurity(String correlationId, Map<String, TypedValue<?>> variables,
                                   SecurityContext securityContext) {
    super(correlationId, variables);
    this.securityContext = securityContext;
  }

  public static BatchEventWithSecurity of(CoreEvent event) {
    // Same copying as BatchEvent.of, with the security context added.
    return new BatchEventWithSecurity(event.getContext().getCorrelationId(), new HashMap<>(event.getVariables()),
                                      event.getSecurityContext()).keepLoggingVariables(event);
  }

  @Override
  public Optional<SecurityContext> getSecurityContext() {
    // The stored context may be null, in which case this returns empty.
    return Optional.ofNullable(securityContext);
  }
}
