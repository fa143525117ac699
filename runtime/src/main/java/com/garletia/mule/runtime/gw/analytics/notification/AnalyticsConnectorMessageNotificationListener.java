package com.garletia.mule.runtime.gw.analytics.notification;

import com.garletia.mule.runtime.gw.analytics.AnalyticsEventHandler;

import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;

/**
 * Turns an app's message source notifications into analytics events: a received message starts
 * one, a response (or error response) finishes it.
 */
public class AnalyticsConnectorMessageNotificationListener implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {

  private final AnalyticsEventHandler eventHandler;

  public AnalyticsConnectorMessageNotificationListener(AnalyticsEventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  @Override
  public void onNotification(ConnectorMessageNotification notification) {
    // Other actions are ignored. An error response finishes the event the same way a normal
    // response does.
    int action = notification.getAction().getActionId();
    if (action == ConnectorMessageNotification.MESSAGE_RECEIVED) {
      eventHandler.startEvent(notification);
    } else if (action == ConnectorMessageNotification.MESSAGE_RESPONSE
        || action == ConnectorMessageNotification.MESSAGE_ERROR_RESPONSE) {
      eventHandler.finishEvent(notification);
    }
  }
}
