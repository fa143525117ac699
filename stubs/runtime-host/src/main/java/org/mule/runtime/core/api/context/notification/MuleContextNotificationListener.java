// Stand-in for the runtime host's listener of app context lifecycle notifications.
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.NotificationListener;

public interface MuleContextNotificationListener<T extends MuleContextNotification> extends NotificationListener<T> {
}
