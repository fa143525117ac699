// Stand-in for the runtime host's FlowTraceManager.
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.EnrichedNotificationInfo;
public interface FlowTraceManager {
  void onFlowStart(EnrichedNotificationInfo info, String flowName);
  void onFlowComplete(EnrichedNotificationInfo info);
}
