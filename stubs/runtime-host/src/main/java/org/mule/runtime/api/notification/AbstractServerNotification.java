// Stand-in for the runtime host's AbstractServerNotification: the notification base: an action id with a registered name.
package org.mule.runtime.api.notification;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
public abstract class AbstractServerNotification extends EventObject implements Notification {
  private static final Map<Integer, String> ACTION_NAMES = new ConcurrentHashMap<>();
  protected int action;
  protected final long timestamp = System.currentTimeMillis();
  protected AbstractServerNotification(Object message, int action) {
    super(message == null ? "" : message);
    this.action = action;
  }
  public Action getAction() { return new IntegerAction(action); }
  public long getTimestamp() { return timestamp; }
  public String getEventName() { return getClass().getSimpleName(); }
  protected static synchronized void registerAction(String name, int i) {
    if (ACTION_NAMES.containsKey(i)) { throw new IllegalStateException("Action " + i + " already registered"); }
    ACTION_NAMES.put(i, name);
  }
  public static String getActionName(int action) { return ACTION_NAMES.getOrDefault(action, "action " + action); }
  public static final class IntegerAction implements Action {
    private final int id;
    public IntegerAction(int id) { this.id = id; }
    public int getActionId() { return id; }
    public boolean equals(Object o) { return o instanceof IntegerAction && ((IntegerAction) o).id == id; }
    public int hashCode() { return id; }
  }
}
