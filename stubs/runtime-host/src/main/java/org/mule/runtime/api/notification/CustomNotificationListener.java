// Stand-in for the runtime host's CustomNotificationListener.
package org.mule.runtime.api.notification;

public interface CustomNotificationListener<T extends CustomNotification> extends NotificationListener<T> {}
