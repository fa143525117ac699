// Stand-in for the runtime host type org.mule.runtime.core.privileged.event.BaseEventContext: called members only.
package org.mule.runtime.core.privileged.event;

import org.mule.runtime.api.event.EventContext;
public interface BaseEventContext extends EventContext {
  BaseEventContext getRootContext();
  /** Marks the event's processing as done, completing whatever waits on it. */
  void success();
}
