// Stand-in for the host event seen by interceptors.
package org.mule.runtime.core.internal.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * A mutable event travelling through a flow: message, variables and a context whose root id and correlation id are one
 * generated id.
 */
public class DefaultInterceptionEvent implements InterceptionEvent {

  private final EventContext context;
  private Message message;
  private final Map<String, TypedValue<?>> variables = new LinkedHashMap<>();
  private Error error;

  public DefaultInterceptionEvent(Message message) {
    String id = UUID.randomUUID().toString();
    this.context = new EventContext() {

      @Override
      public String getId() { return id; }

      @Override
      public String getRootId() { return id; }

      @Override
      public String getCorrelationId() { return id; }
    };
    this.message = message;
  }

  @Override
  public EventContext getContext() { return context; }

  @Override
  public Message getMessage() { return message; }

  @Override
  public synchronized Map<String, TypedValue<?>> getVariables() { return new LinkedHashMap<>(variables); }

  @Override
  public Optional<Error> getError() { return Optional.ofNullable(error); }

  public void setError(Error error) { this.error = error; }

  @Override
  public Optional<ItemSequenceInfo> getItemSequenceInfo() { return Optional.empty(); }

  @Override
  public String getCorrelationId() { return context.getCorrelationId(); }

  @Override
  public BindingContext asBindingContext() {
    return BindingContext.builder().addBinding("payload", message.getPayload())
        .addBinding("attributes", message.getAttributes())
        .addBinding("vars", TypedValue.of(getVariables()))
        .build();
  }

  @Override
  public InterceptionEvent message(Message message) {
    this.message = message;
    return this;
  }

  @Override
  public synchronized InterceptionEvent variables(Map<String, ?> variables) {
    this.variables.clear();
    variables.forEach(this::addVariable);
    return this;
  }

  @Override
  public synchronized InterceptionEvent addVariable(String key, Object value) {
    variables.put(key, value instanceof TypedValue ? (TypedValue<?>) value : TypedValue.of(value));
    return this;
  }

  @Override
  public synchronized InterceptionEvent removeVariable(String key) {
    variables.remove(key);
    return this;
  }
}
