// Stand-in for the IDE's event bus: listeners registered per event type, called in priority order (higher first)
// when an event of that type is fired; UI-thread listeners are called on the display thread.
package org.mule.tooling.utils.eventbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

public class EventBus {
  private static final int DEFAULT_PRIORITY = 100;

  private final boolean synchronous;
  private final Map<EventType<?>, List<Registration>> listeners = new HashMap<>();

  public EventBus() {
    this(true);
  }

  public EventBus(boolean synchronous) {
    this.synchronous = synchronous;
  }

  public <T> EventRegistrationHandler registerListener(EventType<T> type, T listener) {
    return register(type, listener, DEFAULT_PRIORITY, false);
  }

  public <T> EventRegistrationHandler registerListener(EventType<T> type, T listener, int priority) {
    return register(type, listener, priority, false);
  }

  public <T> EventRegistrationHandler registerUIThreadListener(EventType<T> type, T listener) {
    return register(type, listener, DEFAULT_PRIORITY, true);
  }

  public synchronized <T> void unRegisterListener(EventType<T> type, T listener) {
    List<Registration> list = listeners.get(type);
    if (list != null) {
      list.removeIf(r -> r.listener == listener);
    }
  }

  private synchronized <T> EventRegistrationHandler register(EventType<T> type, T listener, int priority, boolean uiThread) {
    List<Registration> list = listeners.computeIfAbsent(type, t -> new ArrayList<>());
    int index = 0;
    while (index < list.size() && list.get(index).priority >= priority) {
      index++;
    }
    list.add(index, new Registration(listener, priority, uiThread));
    return new EventRegistrationHandler(() -> unRegisterListener(type, listener));
  }

  @SuppressWarnings("unchecked")
  public <T> void fireEvent(IEvent<T> event) {
    List<Registration> targets;
    synchronized (this) {
      List<Registration> list = listeners.get(event.getAssociatedType());
      targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
    for (Registration registration : targets) {
      T listener = (T) registration.listener;
      Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
      if (registration.uiThread && display.getThread() != Thread.currentThread()) {
        if (synchronous) {
          display.syncExec(() -> event.dispatch(listener));
        } else {
          display.asyncExec(() -> event.dispatch(listener));
        }
      } else {
        event.dispatch(listener);
      }
    }
  }

  private static final class Registration {
    final Object listener;
    final int priority;
    final boolean uiThread;

    Registration(Object listener, int priority, boolean uiThread) {
      this.listener = listener;
      this.priority = priority;
      this.uiThread = uiThread;
    }
  }
}
