// Stand-in for the older-generation host's org.mule.api.context.notification.TransactionNotificationListener.
package org.mule.api.context.notification;

import org.mule.context.notification.TransactionNotification;

public interface TransactionNotificationListener<T extends TransactionNotification> extends ServerNotificationListener<T> {
}
