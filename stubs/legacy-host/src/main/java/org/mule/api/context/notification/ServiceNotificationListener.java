// Stand-in for the older-generation host's org.mule.api.context.notification.ServiceNotificationListener: called members only.
package org.mule.api.context.notification;

import org.mule.context.notification.ServiceNotification;

public interface ServiceNotificationListener<T extends ServiceNotification> extends ServerNotificationListener<T> {
}
