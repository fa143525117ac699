// Stand-in for the runtime host type org.mule.runtime.core.internal.event.DefaultEventBuilder: called members only.
package org.mule.runtime.core.internal.event;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.util.CaseInsensitiveHashMap;
import org.mule.runtime.core.internal.message.EventInternalContext;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.core.privileged.event.context.FlowProcessMediatorContext;
public class DefaultEventBuilder implements InternalEvent.Builder {
  private BaseEventContext context;
  private Message message;
  private CaseInsensitiveHashMap<String, TypedValue<?>> variables = new CaseInsensitiveHashMap<>();
  private CaseInsensitiveHashMap<String, TypedValue<?>> parameters = new CaseInsensitiveHashMap<>();
  private CaseInsensitiveHashMap<String, String> loggingVariables;
  private SecurityContext securityContext;
  private Optional<ItemSequenceInfo> itemSequenceInfo = Optional.empty();
  private Error error;
  private String legacyCorrelationId;
  public DefaultEventBuilder(BaseEventContext context) { this.context = context; }
  public DefaultEventBuilder(CoreEvent event) { this(event.getContext(), event); }
  public DefaultEventBuilder(BaseEventContext context, CoreEvent event) {
    this.context = context;
    this.message = event.getMessage();
    this.variables.putAll(event.getVariables());
    this.securityContext = event.getSecurityContext();
    this.itemSequenceInfo = event.getItemSequenceInfo();
    this.error = event.getError().orElse(null);
    if (event instanceof InternalEvent) {
      this.parameters.putAll(((InternalEvent) event).getParameters());
      this.legacyCorrelationId = ((InternalEvent) event).getLegacyCorrelationId();
      ((InternalEvent) event).getLoggingVariables().ifPresent(l -> {
        loggingVariables = new CaseInsensitiveHashMap<>();
        loggingVariables.putAll(l);
      });
    }
  }
  @Override public DefaultEventBuilder message(Message message) { this.message = message; return this; }
  @Override public DefaultEventBuilder variables(Map<String, ?> variables) {
    this.variables.clear();
    variables.forEach((k, v) -> this.variables.put(k, v instanceof TypedValue ? (TypedValue<?>) v : TypedValue.of(v)));
    return this;
  }
  @Override public DefaultEventBuilder addVariable(String key, Object value) { variables.put(key, TypedValue.of(value)); return this; }
  @Override public DefaultEventBuilder addVariable(String key, TypedValue<?> value) { variables.put(key, value); return this; }
  @Override public DefaultEventBuilder addVariable(String key, Object value, DataType dataType) {
    variables.put(key, new TypedValue<>(value, dataType));
    return this;
  }
  @Override public DefaultEventBuilder removeVariable(String key) { variables.remove(key); return this; }
  @Override public DefaultEventBuilder addLoggingVariable(String key, String value) {
    if (loggingVariables == null) { loggingVariables = new CaseInsensitiveHashMap<>(); }
    loggingVariables.put(key, value);
    return this;
  }
  @Override public DefaultEventBuilder securityContext(SecurityContext securityContext) { this.securityContext = securityContext; return this; }
  @Override public DefaultEventBuilder error(Error error) { this.error = error; return this; }
  @Override public InternalEvent build() {
    Objects.requireNonNull(message, "message");
    return new InternalEventImplementation(context, message, variables.copy(), parameters.copy(), loggingVariables, Map.of(),
                                           securityContext, itemSequenceInfo, null, null, null, null, null, error,
                                           legacyCorrelationId, true);
  }

  /** The host's event; its constructor is called by name from serializers. */
  public static class InternalEventImplementation implements InternalEvent {
    private final BaseEventContext context;
    private final Message message;
    private final CaseInsensitiveHashMap<String, TypedValue<?>> variables;
    private final CaseInsensitiveHashMap<String, TypedValue<?>> parameters;
    private final CaseInsensitiveHashMap<String, String> loggingVariables;
    private final transient Map<String, ?> internalParameters;
    private final SecurityContext securityContext;
    private final transient Optional<ItemSequenceInfo> itemSequenceInfo;
    private final transient FlowProcessMediatorContext flowProcessMediatorContext;
    private final transient EventInternalContext sdkInternalContext;
    private final transient EventInternalContext foreachInternalContext;
    private final transient EventInternalContext sourcePolicyContext;
    private final transient EventInternalContext operationPolicyContext;
    private final Error error;
    private final String legacyCorrelationId;
    private final boolean notificationsEnabled;

    private InternalEventImplementation(BaseEventContext context, Message message,
                                        CaseInsensitiveHashMap<String, TypedValue<?>> variables,
                                        CaseInsensitiveHashMap<String, TypedValue<?>> parameters,
                                        CaseInsensitiveHashMap<String, String> loggingVariables,
                                        Map<String, ?> internalParameters, SecurityContext securityContext,
                                        Optional<ItemSequenceInfo> itemSequenceInfo,
                                        FlowProcessMediatorContext flowProcessMediatorContext,
                                        EventInternalContext sdkInternalContext, EventInternalContext foreachInternalContext,
                                        EventInternalContext sourcePolicyContext, EventInternalContext operationPolicyContext,
                                        Error error, String legacyCorrelationId, boolean notificationsEnabled) {
      this.context = context;
      this.message = message;
      this.variables = variables;
      this.parameters = parameters;
      this.loggingVariables = loggingVariables;
      this.internalParameters = internalParameters;
      this.securityContext = securityContext;
      this.itemSequenceInfo = itemSequenceInfo;
      this.flowProcessMediatorContext = flowProcessMediatorContext;
      this.sdkInternalContext = sdkInternalContext;
      this.foreachInternalContext = foreachInternalContext;
      this.sourcePolicyContext = sourcePolicyContext;
      this.operationPolicyContext = operationPolicyContext;
      this.error = error;
      this.legacyCorrelationId = legacyCorrelationId;
      this.notificationsEnabled = notificationsEnabled;
    }
    @Override public BaseEventContext getContext() { return context; }
    @Override public Message getMessage() { return message; }
    @Override public Map<String, TypedValue<?>> getVariables() { return variables; }
    @Override public Map<String, TypedValue<?>> getParameters() { return parameters; }
    @Override public Optional<Map<String, String>> getLoggingVariables() { return Optional.ofNullable(loggingVariables); }
    @Override public Optional<Error> getError() { return Optional.ofNullable(error); }
    @Override public SecurityContext getSecurityContext() { return securityContext; }
    @Override public Optional<ItemSequenceInfo> getItemSequenceInfo() { return itemSequenceInfo == null ? Optional.empty() : itemSequenceInfo; }
    @Override public String getLegacyCorrelationId() { return legacyCorrelationId; }
    public boolean isNotificationsEnabled() { return notificationsEnabled; }
    @Override public String toString() {
      return "InternalEvent{context=" + context + ", message=" + message + ", variables=" + variables + "}";
    }
  }
}
