// Stand-in for the runtime host's notification about an event.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class EnrichedServerNotification implements Notification {

  private final Event event;
  private final Component component;
  private final Action action;
  private final long timestamp = System.currentTimeMillis();

  public EnrichedServerNotification(Event event, Component component, int action) {
    this.event = event;
    this.component = component;
    this.action = new IntegerAction(action);
  }

  public Event getEvent() { return event; }

  public Component getComponent() { return component; }

  @Override
  public Action getAction() { return action; }

  public long getTimestamp() { return timestamp; }
}
