// Stand-in for the runtime host's notification manager of an app: keeps the listeners and hands each notification
// fired to the listeners of its type.
package org.mule.runtime.core.api.context.notification;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListener;

public class ServerNotificationManager {

  private static final Map<Object, ServerNotificationManager> MANAGERS = Collections.synchronizedMap(new WeakHashMap<>());

  private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, Class<?>> interfaceToTypes = new java.util.concurrent.ConcurrentHashMap<>();

  /** The manager of a context that does not keep its own. */
  public static ServerNotificationManager of(Object context) {
    return MANAGERS.computeIfAbsent(context, c -> new ServerNotificationManager());
  }

  public void addListener(NotificationListener<?> listener) {
    listeners.add(listener);
  }

  public void removeListener(NotificationListener<?> listener) {
    listeners.remove(listener);
  }

  /** Listener interfaces mapped to the notification type they take. */
  public Map<Class<?>, Class<?>> getInterfaceToTypes() {
    return Collections.unmodifiableMap(interfaceToTypes);
  }

  public void addInterfaceToType(Class<?> listenerInterface, Class<?> notificationType) {
    interfaceToTypes.put(listenerInterface, notificationType);
  }

  @SuppressWarnings("unchecked")
  public void fireNotification(Notification notification) {
    // Listeners are matched here only by the parameter type of their onNotification method, and
    // the interface-to-type map is never read. Mule's manager routes notifications through that
    // map.
    for (NotificationListener listener : listeners) {
      if (accepts(listener, notification)) {
        listener.onNotification(notification);
      }
    }
  }

  private boolean accepts(NotificationListener<?> listener, Notification notification) {
    for (Method method : listener.getClass().getMethods()) {
      if (method.getName().equals("onNotification") && method.getParameterCount() == 1 && !method.isBridge()) {
        return method.getParameterTypes()[0].isInstance(notification);
      }
    }
    return true;
  }
}
