/*
 * Translates pipeline message notifications into calls on the MuleNotificationHandler, keyed by
 * the event's correlation id. Notifications with action id 1801 go to onPipelineStartReached. Id
 * 1804 goes to the exception callback when the notification carries an exception, and to
 * onPipelineCompleteReached otherwise. Any other action id is ignored.
 */
package com.garletia.mule.debugger.server;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.PipelineMessageNotification;
import org.mule.runtime.api.notification.PipelineMessageNotificationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerPipelineMessageNotificationListener implements PipelineMessageNotificationListener {
    private static transient Logger logger = LoggerFactory.getLogger(DebuggerPipelineMessageNotificationListener.class.getName());
    private final MuleNotificationHandler notificationHandler;

    public DebuggerPipelineMessageNotificationListener(MuleNotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    @Override
    public void onNotification(Notification notification) {

        // Every notification delivered here must be an enriched pipeline notification; any other
        // type fails the cast with a ClassCastException.
        Event muleEvent = ((EnrichedServerNotification) notification).getEvent();
        PipelineMessageNotification pipelineMessageNotification = ((PipelineMessageNotification) notification);
        if (((PipelineMessageNotification) notification).getAction().getActionId() == 1804) {
            if (pipelineMessageNotification.getException() != null) {
                // The method reference is passed as the correlation id provider, so the id is read
                // from the event only when the handler asks for it.
                notificationHandler.onPipelineCompleteWithExceptionReached(muleEvent::getCorrelationId, pipelineMessageNotification.getException());
            } else {
                logger.debug("Notification " + notification.getAction() + " was received " + muleEvent.getContext().getCorrelationId());
                notificationHandler.onPipelineCompleteReached(muleEvent::getCorrelationId);
            }
        } else if (((PipelineMessageNotification) notification).getAction().getActionId() == 1801) {
            logger.debug("Notification " + notification.getAction() + " was received " + muleEvent.getContext().getCorrelationId());
            notificationHandler.onPipelineStartReached(muleEvent::getCorrelationId);
        }
    }
}
