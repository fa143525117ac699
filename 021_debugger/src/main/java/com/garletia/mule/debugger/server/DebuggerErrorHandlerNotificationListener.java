/*
 * Forwards error-handler notifications to the shared MuleNotificationHandler, splitting them into
 * error-handling start and completion by action id. The correlation id goes over as a method
 * reference on the event, so the handler reads it when it needs it.
 */
package com.garletia.mule.debugger.server;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.notification.ErrorHandlerNotification;
import org.mule.runtime.api.notification.ErrorHandlerNotificationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class Listener for Putting into Breakpoint server the notification of errors on mule server
 */
public class DebuggerErrorHandlerNotificationListener implements ErrorHandlerNotificationListener<ErrorHandlerNotification> {

    private static transient Logger logger = LoggerFactory.getLogger(DebuggerPipelineMessageNotificationListener.class.getName());

    private final MuleNotificationHandler notificationHandler;

    public DebuggerErrorHandlerNotificationListener(MuleNotificationHandler notificationHandler)  {
        this.notificationHandler = notificationHandler;
    }

    @Override
    public void onNotification(ErrorHandlerNotification errorHandlerNotification) {
        Event muleEvent = errorHandlerNotification.getEvent();

        // 2001: error handling start action
        if (errorHandlerNotification.getAction().getActionId() == 2001) {

            // Logs the correlation id from the event context, while the handler receives the
            // event's own getCorrelationId.
            logger.debug("Notification " + errorHandlerNotification.getAction() + " was received " + muleEvent.getContext().getCorrelationId());
            notificationHandler.onErrorHandlingStarted(muleEvent::getCorrelationId);

        } else {
            // Every action other than 2001 is reported as completion, so any further error-handler
            // action id also lands here.
            logger.debug("Notification " + errorHandlerNotification.getAction() + " was received " + muleEvent.getContext().getCorrelationId());
            notificationHandler.onErrorHandlingComplete(muleEvent::getCorrelationId);
        }
    }
}
