// Stand-in for the runtime host's MuleContextNotificationListener.
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.NotificationListener;
public interface MuleContextNotificationListener<T extends MuleContextNotification> extends NotificationListener<T> {}
