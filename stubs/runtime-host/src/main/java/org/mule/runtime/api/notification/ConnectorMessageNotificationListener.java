// Stand-in for the runtime host's listener of message source notifications.
package org.mule.runtime.api.notification;

public interface ConnectorMessageNotificationListener<T extends ConnectorMessageNotification> extends NotificationListener<T> {
}
