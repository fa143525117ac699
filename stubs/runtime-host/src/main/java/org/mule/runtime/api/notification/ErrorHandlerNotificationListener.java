// Stand-in for the runtime host's error handler notification listener.
package org.mule.runtime.api.notification;

public interface ErrorHandlerNotificationListener<T extends ErrorHandlerNotification> extends NotificationListener<T> {
}
