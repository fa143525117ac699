/*
 * Reports where error handling begins and ends to the debugger handler. Action id 2001 becomes a
 * pipeline-start callback and 2002 a pipeline-complete callback, both carrying the event's root
 * id. Because the listener is typed to ErrorHandlerNotification, no instanceof check is needed,
 * and other action ids are dropped without logging.
 */
package com.garletia.mule.debugger.mule.notification;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.notification.ErrorHandlerNotification;
import org.mule.runtime.api.notification.ErrorHandlerNotificationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerErrorHandlerNotificationListener
    implements ErrorHandlerNotificationListener<ErrorHandlerNotification> {

  private static final Logger logger = LoggerFactory.getLogger(DebuggerErrorHandlerNotificationListener.class);

  private final IMuleNotificationHandler notificationHandler;

  public DebuggerErrorHandlerNotificationListener(IMuleNotificationHandler notificationHandler) {
    this.notificationHandler = notificationHandler;
  }

  @Override
  public void onNotification(ErrorHandlerNotification errorHandlerNotification) {
    // The event is fetched once and shared by both branches; debug logging happens only inside a
    // matched branch.
    Event muleEvent = errorHandlerNotification.getEvent();
    if (errorHandlerNotification.getAction().getActionId() == 2001) {
      logger.debug("Notification {} was received {}", errorHandlerNotification.getAction(), muleEvent.getContext().getRootId());
      // The context is bound here, and the root id is read lazily when the handler calls the
      // reference.
      notificationHandler.onPipelineStartReached(muleEvent.getContext()::getRootId);
    } else if (errorHandlerNotification.getAction().getActionId() == 2002) {
      logger.debug("Notification {} was received {}", errorHandlerNotification.getAction(), muleEvent.getContext().getRootId());
      notificationHandler.onPipelineCompleteReached(muleEvent.getContext()::getRootId);
    }
  }
}
