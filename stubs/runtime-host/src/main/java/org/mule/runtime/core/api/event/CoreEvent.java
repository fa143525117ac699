// Stand-in for the runtime host type org.mule.runtime.core.api.event.CoreEvent: called members only.
package org.mule.runtime.core.api.event;

import java.util.Map;
import java.util.Optional;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.internal.event.DefaultEventBuilder;
import org.mule.runtime.core.privileged.event.BaseEventContext;
public interface CoreEvent extends java.io.Serializable {
  BaseEventContext getContext();
  Message getMessage();
  Map<String, TypedValue<?>> getVariables();
  Optional<Error> getError();
  SecurityContext getSecurityContext();
  Optional<ItemSequenceInfo> getItemSequenceInfo();
  static Builder builder(EventContext context) { return new DefaultEventBuilder((BaseEventContext) context); }
  static Builder builder(CoreEvent event) { return new DefaultEventBuilder(event); }
  static Builder builder(EventContext context, CoreEvent event) { return new DefaultEventBuilder((BaseEventContext) context, event); }
  interface Builder {
    Builder message(Message message);
    Builder variables(Map<String, ?> variables);
    Builder addVariable(String key, Object value);
    Builder addVariable(String key, TypedValue<?> value);
    Builder addVariable(String key, Object value, DataType dataType);
    Builder removeVariable(String key);
    Builder securityContext(SecurityContext securityContext);
    Builder error(Error error);
    CoreEvent build();
  }
  static <T> T getVariableValueOrNull(String key, CoreEvent event) {
    TypedValue<?> value = event.getVariables().get(key);
    return value == null ? null : (T) value.getValue();
  }
}
