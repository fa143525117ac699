// Stand-in for the older-generation host's org.mule.api.context.notification.ServerNotificationListener: called members only.
package org.mule.api.context.notification;

public interface ServerNotificationListener<T extends ServerNotification> extends java.util.EventListener {
    void onNotification(T notification);
}
