// Stand-in for the runtime host's ErrorHandlerNotification.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class ErrorHandlerNotification extends EnrichedServerNotification {

  public static final int PROCESS_START = 2001;

  public ErrorHandlerNotification(Event event, Component component, int action) {
    super(event, component, action);
  }
}
