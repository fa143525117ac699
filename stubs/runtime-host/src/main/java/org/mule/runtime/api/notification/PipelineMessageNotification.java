// Stand-in for the runtime host's PipelineMessageNotification.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class PipelineMessageNotification extends EnrichedServerNotification {

  public static final int PROCESS_START = 1801;

  public PipelineMessageNotification(Event event, Component component, int action) {
    super(event, component, action);
  }
}
