// Stand-in for the host notification manager.
package org.mule.runtime.core.internal.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.api.notification.NotificationListenerRegistry;

/**
 * Keeps listeners and hands each fired notification to every listener whose notification type accepts it.
 */
public class DefaultNotificationListenerRegistry implements NotificationListenerRegistry {

  private final List<NotificationListener<?>> listeners = new CopyOnWriteArrayList<>();

  @Override
  public <N extends Notification> void registerListener(NotificationListener<N> listener) {
    listeners.add(listener);
  }

  @Override
  public <N extends Notification> void registerListener(NotificationListener<N> listener, Predicate<N> selector) {
    listeners.add((NotificationListener<N>) notification -> {
      if (selector.test(notification)) {
        listener.onNotification(notification);
      }
    });
  }

  @Override
  public <N extends Notification> void unregisterListener(NotificationListener<N> listener) {
    listeners.remove(listener);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void fireNotification(Notification notification) {
    for (NotificationListener listener : listeners) {
      try {
        listener.onNotification(notification);
      } catch (ClassCastException e) {
        // listener for another notification type
      }
    }
  }
}
