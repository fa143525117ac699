/*
 * Bridges Mule asynchronous-message notifications to the debugger's notification handler.
 * onNotification ignores anything that is not an AsyncMessageNotification and logs the action id
 * with the event's root id. It then maps action id 1901 to a pipeline-start callback and 1902 to a
 * pipeline-complete callback. Other ids are only logged.
 */
package com.garletia.mule.debugger.mule.notification;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.notification.AsyncMessageNotification;
import org.mule.runtime.api.notification.AsyncMessageNotificationListener;
import org.mule.runtime.api.notification.Notification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerAsyncMessageNotificationListener implements AsyncMessageNotificationListener {

  private static final Logger logger = LoggerFactory.getLogger(DebuggerAsyncMessageNotificationListener.class);

  private final IMuleNotificationHandler notificationHandler;

  public DebuggerAsyncMessageNotificationListener(IMuleNotificationHandler notificationHandler) {
    this.notificationHandler = notificationHandler;
  }

  @Override
  public void onNotification(Notification notification) {
    if (notification instanceof AsyncMessageNotification) {
      AsyncMessageNotification asyncNotification = (AsyncMessageNotification) notification;
      Event event = asyncNotification.getEvent();
      // The branch below compares this numeric action id, not the action object, so it depends on
      // these exact values.
      int type = asyncNotification.getAction().getActionId();
      logger.debug("Async notification received, type: {}, correlationId: {}", type, event.getContext().getRootId());
      if (type == 1901) {
        // The bound method reference captures the event context now, but the root id is read only
        // when the handler invokes it.
        notificationHandler.onPipelineStartReached(event.getContext()::getRootId);
      } else if (type == 1902) {
        notificationHandler.onPipelineCompleteReached(event.getContext()::getRootId);
      }
    }
  }
}
