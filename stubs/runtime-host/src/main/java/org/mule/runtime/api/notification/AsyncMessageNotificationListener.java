// Stand-in for the runtime host's AsyncMessageNotificationListener.
package org.mule.runtime.api.notification;

public interface AsyncMessageNotificationListener<T extends AsyncMessageNotification> extends NotificationListener<T> {
}
