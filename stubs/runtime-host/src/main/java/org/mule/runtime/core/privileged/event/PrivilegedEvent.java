// Stand-in for the runtime host type org.mule.runtime.core.privileged.event.PrivilegedEvent: called members only.
package org.mule.runtime.core.privileged.event;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventBuilder;
public interface PrivilegedEvent extends CoreEvent {
  String getLegacyCorrelationId();
  java.util.Optional<java.util.Map<String, String>> getLoggingVariables();
  static Builder builder(CoreEvent event) { return new DefaultEventBuilder(event); }
  static Builder builder(org.mule.runtime.api.event.EventContext context) { return new DefaultEventBuilder((BaseEventContext) context); }
  interface Builder extends CoreEvent.Builder {
    @Override Builder message(org.mule.runtime.api.message.Message message);
    Builder addLoggingVariable(String key, String value);
    @Override PrivilegedEvent build();
  }
}
