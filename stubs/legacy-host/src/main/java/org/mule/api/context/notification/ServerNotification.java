// Stand-in for the older-generation host's org.mule.api.context.notification.ServerNotification: called members only.
package org.mule.api.context.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A notification: a source, an action code, a time. Action names are registered by code. */
public abstract class ServerNotification extends java.util.EventObject {
    private static final Map<Integer, String> ACTIONS = new ConcurrentHashMap<>();
    protected static final Object NULL_SOURCE = "null";
    protected int action;
    private final long timestamp = System.currentTimeMillis();
    protected String resourceIdentifier;
    public ServerNotification(Object source, int action) {
        super(source == null ? NULL_SOURCE : source);
        this.action = action;
    }
    public ServerNotification(Object source, int action, String resourceIdentifier) {
        this(source, action);
        this.resourceIdentifier = resourceIdentifier;
    }
    protected static synchronized void registerAction(String name, int code) {
        if (ACTIONS.containsKey(code)) throw new IllegalStateException("Action " + code + " already registered");
        ACTIONS.put(code, name);
    }
    public static String getActionName(int action) { return ACTIONS.get(action); }
    @Override public Object getSource() { return source == NULL_SOURCE ? null : source; }
    public int getAction() { return action; }
    public String getActionName() { return getActionName(action); }
    public long getTimestamp() { return timestamp; }
    public String getResourceIdentifier() { return resourceIdentifier; }
}
