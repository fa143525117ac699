// Stand-in for the runtime host's notification about a policy's progress on an event (action ids 2101..2104).
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class PolicyNotification extends EnrichedServerNotification {

  public static final int PROCESS_START = 2101;
  public static final int BEFORE_NEXT = 2102;
  public static final int AFTER_NEXT = 2103;
  public static final int PROCESS_END = 2104;

  public PolicyNotification(Event event, Component component, int action) {
    super(event, component, action);
  }
}
