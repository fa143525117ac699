// Stand-in for the older-generation host's org.mule.context.notification.ServerNotificationManager: called members only.
package org.mule.context.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;

/** Hands each fired notification to the listeners registered for its type, on the caller's thread. */
public class ServerNotificationManager {
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();
    private final java.util.Map<Class<?>, Class<?>> interfaceToType = new java.util.concurrent.ConcurrentHashMap<>();
    /** Declares which notification type a listener interface receives. */
    public void addInterfaceToType(Class<?> listenerInterface, Class<?> notificationType) { interfaceToType.put(listenerInterface, notificationType); }
    public void addListener(ServerNotificationListener<?> listener) {
        Class<?> type = ServerNotification.class;
        for (java.util.Map.Entry<Class<?>, Class<?>> e : interfaceToType.entrySet()) {
            if (e.getKey().isInstance(listener)) type = e.getValue();
        }
        addListenerSubscription(listener, type);
    }
    public void addListenerSubscription(ServerNotificationListener<?> listener, Class<?> type) { listeners.add(new Object[] {listener, type}); }
    public void removeListener(ServerNotificationListener<?> listener) { listeners.removeIf(e -> e[0] == listener); }
    /**
     * Listeners run here on the firing thread; Mule's manager queues each notification and
     * delivers it from a worker thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fireNotification(ServerNotification notification) {
        for (Object[] e : listeners) {
            if (((Class<?>) e[1]).isInstance(notification)) {
                try { ((ServerNotificationListener) e[0]).onNotification(notification); } catch (ClassCastException ignored) { }
            }
        }
    }
}
