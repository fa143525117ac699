// Stand-in for the runtime host's EnrichedNotificationInfo.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
public class EnrichedNotificationInfo {
  private final Object event;
  private final Exception exception;
  private final Component component;
  private EnrichedNotificationInfo(Object event, Exception exception, Component component) { this.event = event; this.exception = exception; this.component = component; }
  public static EnrichedNotificationInfo createInfo(Object event, Exception e, Component component) { return new EnrichedNotificationInfo(event, e, component); }
  public Object getEvent() { return event; }
  public Exception getException() { return exception; }
  public Component getComponent() { return component; }
}
