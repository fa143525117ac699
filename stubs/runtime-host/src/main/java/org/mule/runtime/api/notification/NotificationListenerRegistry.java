// Stand-in for the runtime host's NotificationListenerRegistry.
package org.mule.runtime.api.notification;

import java.util.function.Predicate;
public interface NotificationListenerRegistry {
  <N extends Notification> void registerListener(NotificationListener<N> listener);
  <N extends Notification> void registerListener(NotificationListener<N> listener, Predicate<N> selector);
  <N extends Notification> void unregisterListener(NotificationListener<N> listener);
}
