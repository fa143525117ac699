// Stand-in for the runtime host's DefaultNotificationManager: the notification manager.
package org.mule.runtime.core.internal.context.notification;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
/** Delivers each notification, on the dispatching thread, to the listeners whose onNotification takes it. */
public class DefaultNotificationManager extends org.mule.runtime.core.api.context.notification.ServerNotificationManager
    implements NotificationDispatcher, NotificationListenerRegistry {
  @Override public void addListener(NotificationListener<?> listener) { registerListener((NotificationListener) listener); }
  @Override public void removeListener(NotificationListener<?> listener) { unregisterListener((NotificationListener) listener); }
  @Override public void fireNotification(Notification notification) { dispatch(notification); }
  private final Map<NotificationListener, Predicate> listeners = new ConcurrentHashMap<>();
  public <N extends Notification> void registerListener(NotificationListener<N> listener) { registerListener(listener, n -> true); }
  public <N extends Notification> void registerListener(NotificationListener<N> listener, Predicate<N> selector) { listeners.put(listener, selector); }
  public <N extends Notification> void unregisterListener(NotificationListener<N> listener) { listeners.remove(listener); }
  public void dispatch(Notification notification) {
    // Every listener gets each notification it accepts, unlike the runtime, which drops
    // notification types not enabled for that listener interface.
    listeners.forEach((listener, selector) -> {
      if (accepts(listener, notification) && selector.test(notification)) {
        listener.onNotification(notification);
      }
    });
  }
  /** Whether the notification is of the type the listener was declared for (its type argument or onNotification's parameter). */
  private static boolean accepts(NotificationListener<?> listener, Notification notification) {
    Class<?> declared = declaredType(listener.getClass());
    if (declared != null) {
      return declared.isInstance(notification);
    }
    for (Method m : listener.getClass().getMethods()) {
      if (m.getName().equals("onNotification") && m.getParameterCount() == 1 && !m.isBridge()
          && m.getParameterTypes()[0].isInstance(notification)) {
        return true;
      }
    }
    return false;
  }

  private static Class<?> declaredType(java.lang.reflect.Type type) {
    if (type instanceof java.lang.reflect.ParameterizedType) {
      java.lang.reflect.ParameterizedType p = (java.lang.reflect.ParameterizedType) type;
      if (p.getRawType() instanceof Class && NotificationListener.class.isAssignableFrom((Class<?>) p.getRawType())
          && p.getActualTypeArguments().length == 1 && p.getActualTypeArguments()[0] instanceof Class) {
        return (Class<?>) p.getActualTypeArguments()[0];
      }
      return declaredType(p.getRawType());
    }
    if (type instanceof Class) {
      Class<?> c = (Class<?>) type;
      for (java.lang.reflect.Type i : c.getGenericInterfaces()) {
        Class<?> found = declaredType(i);
        if (found != null) {
          return found;
        }
      }
      if (c.getGenericSuperclass() != null) {
        return declaredType(c.getGenericSuperclass());
      }
    }
    return null;
  }
}
