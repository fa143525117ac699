// Stand-in for the runtime host's AsyncMessageNotification.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class AsyncMessageNotification extends EnrichedServerNotification {

  public static final int PROCESS_ASYNC_SCHEDULED = 1901;

  public AsyncMessageNotification(Event event, Component component, int action) {
    super(event, component, action);
  }
}
