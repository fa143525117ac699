// Stand-in for the runtime host's notification listener registry.
package org.mule.runtime.api.notification;

public interface NotificationListenerRegistry {

  <N extends Notification> void registerListener(NotificationListener<N> listener);
}
