// Stand-in for the runtime host's NotificationListener.
package org.mule.runtime.api.notification;

public interface NotificationListener<T extends Notification> {
  default boolean isBlocking() { return true; }
  void onNotification(T notification);
}
