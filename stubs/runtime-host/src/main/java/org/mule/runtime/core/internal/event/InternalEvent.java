// Stand-in for the runtime host type org.mule.runtime.core.internal.event.InternalEvent: called members only.
package org.mule.runtime.core.internal.event;

import java.util.Map;
import java.util.Optional;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
public interface InternalEvent extends PrivilegedEvent {
  Map<String, TypedValue<?>> getParameters();
  Optional<Map<String, String>> getLoggingVariables();
  interface Builder extends PrivilegedEvent.Builder {
    @Override InternalEvent build();
  }
}
