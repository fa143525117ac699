// Stand-in for the runtime host type org.mule.runtime.core.privileged.event.PrivilegedEvent: called members only.
package org.mule.runtime.core.privileged.event;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventBuilder;
public interface PrivilegedEvent extends CoreEvent {
  String getLegacyCorrelationId();
  static Builder builder(CoreEvent event) { return new DefaultEventBuilder(event); }
  interface Builder extends CoreEvent.Builder {
    @Override PrivilegedEvent build();
  }
}
