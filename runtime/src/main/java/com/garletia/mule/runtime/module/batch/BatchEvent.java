package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

/**
 * What a job instance keeps of the event that started it, to build the events of its records and phases.
 */
public class BatchEvent implements Serializable {

  /**
   * Keep this value: instances are serialized, and changing it makes instances stored earlier
   * unreadable.
   */
  private static final long serialVersionUID = -1620870458567451931L;

  private final String correlationId;
  private final Map<String, TypedValue<?>> variables;
  /**
   * This map is not a constructor argument; only keepLoggingVariables fills it, for this class and
   * its subclasses alike.
   */
  private final Map<String, String> loggingVariables = new HashMap<>();

  protected BatchEvent(String correlationId, Map<String, TypedValue<?>> variables) {
    this.correlationId = correlationId;
    this.variables = variables;
  }

  public static BatchEvent of(CoreEvent event) {
    // The variables map is copied, so later changes to the event's variables don't reach this one.
    // The values themselves are shared.
    return new BatchEvent(event.getContext().getCorrelationId(), new HashMap<>(event.getVariables())).keepLoggingVariables(event);
  }

  /** Keeps the logging variables of the event (a privileged event may carry them) for the events built from this one. */
  @SuppressWarnings("unchecked")
  protected <T extends BatchEvent> T keepLoggingVariables(CoreEvent event) {
    if (event instanceof PrivilegedEvent) {
      ((PrivilegedEvent) event).getLoggingVariables().ifPresent(loggingVariables::putAll);
    }
    // Returns this cast to the caller's type, so each subclass's of() can chain the call and keep
    // its own return type.
    return (T) this;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public Map<String, TypedValue<?>> getVariables() {
    return variables;
  }

  public Optional<SecurityContext> getSecurityContext() {
    return Optional.empty();
  }

  /**
   * Starts an event for work of the job instance: a new event context with the instance's correlation id, whose
   * success completes the given future (when not null), carrying the variables of the event that started the
   * instance, and its logging variables. The caller sets the message.
   */
  public CoreEvent.Builder asEventBuilder(BatchJobAdapter job, CompletableFuture<Void> externalCompletion) {
    CoreEvent.Builder builder = CoreEvent.builder(DefaultEventContext.create(correlationId, externalCompletion));
    variables.forEach(builder::addVariable);
    // The cast to PrivilegedEvent.Builder is evaluated even when there are no logging variables,
    // so the core builder must implement it.
    loggingVariables.forEach(((PrivilegedEvent.Builder) builder)::addLoggingVariable);
    return builder;
  }
}
