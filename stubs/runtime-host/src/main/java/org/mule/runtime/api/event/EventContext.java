// Stand-in for the runtime host type org.mule.runtime.api.event.EventContext: called members only.
package org.mule.runtime.api.event;

public interface EventContext {
  String getId();
  String getRootId();
  String getCorrelationId();
}
