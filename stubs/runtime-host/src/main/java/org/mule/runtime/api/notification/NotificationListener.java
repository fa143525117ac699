// Stand-in for the runtime host's notification listener.
package org.mule.runtime.api.notification;

public interface NotificationListener<T extends Notification> {

  void onNotification(T notification);
}
