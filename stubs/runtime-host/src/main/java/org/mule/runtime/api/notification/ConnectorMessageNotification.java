// Stand-in for the runtime host's notification that a message source received a message or sent its response.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class ConnectorMessageNotification extends EnrichedServerNotification {

  public static final int MESSAGE_RECEIVED = 801;
  public static final int MESSAGE_RESPONSE = 802;
  public static final int MESSAGE_ERROR_RESPONSE = 803;

  public ConnectorMessageNotification(Event event, Component component, int action) {
    super(event, component, action);
  }
}
