// Stand-in for the runtime host's custom notification listener.
package org.mule.runtime.api.notification;

public interface CustomNotificationListener<T extends CustomNotification> extends NotificationListener<T> {
}
