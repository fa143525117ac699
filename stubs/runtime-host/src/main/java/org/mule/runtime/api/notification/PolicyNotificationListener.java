// Stand-in for the runtime host's listener of policy notifications.
package org.mule.runtime.api.notification;

public interface PolicyNotificationListener<T extends PolicyNotification> extends NotificationListener<T> {
}
