/*
 * Turns pipeline message notifications into flow-started callbacks for the debugger.
 * onNotification takes the event from the notification and asks isFlowStartedNotification whether
 * the notification counts. That check accepts only action id 1801 raised by a Pipeline that has a
 * message source. A match passes the event's root id to the handler; every other pipeline
 * notification is dropped without logging.
 */
package com.garletia.mule.debugger.mule.notification;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.PipelineMessageNotification;
import org.mule.runtime.api.notification.PipelineMessageNotificationListener;
import org.mule.runtime.core.api.construct.Pipeline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerPipelineMessageNotificationListener implements PipelineMessageNotificationListener {

  private static final Logger logger = LoggerFactory.getLogger(DebuggerPipelineMessageNotificationListener.class);

  private final IMuleNotificationHandler notificationHandler;

  /**
   * Package-private, so it is built by the listener factory in this package.
   */
  DebuggerPipelineMessageNotificationListener(IMuleNotificationHandler notificationHandler) {
    this.notificationHandler = notificationHandler;
  }

  @Override
  public void onNotification(Notification notification) {
    // Both casts assume the notification is a PipelineMessageNotification, which supplies the
    // event here and the action and component checked below.
    Event muleEvent = ((EnrichedServerNotification) notification).getEvent();
    PipelineMessageNotification pipelineMessageNotification = (PipelineMessageNotification) notification;
    if (isFlowStartedNotification(pipelineMessageNotification)) {
      logger.debug("Notification {} was received {}", notification.getAction(), muleEvent.getContext().getRootId());
      notificationHandler.onFlowStarted(muleEvent.getContext()::getRootId);
    }
  }

  /**
   * Both conditions must hold, so a pipeline whose getSource() is null never reports a flow start,
   * even at 1801. The component must be a Pipeline for the cast to succeed.
   */
  private boolean isFlowStartedNotification(PipelineMessageNotification pipelineMessageNotification) {
    return pipelineMessageNotification.getAction().getActionId() == 1801 &&
        ((Pipeline) pipelineMessageNotification.getComponent()).getSource() != null;
  }
}
