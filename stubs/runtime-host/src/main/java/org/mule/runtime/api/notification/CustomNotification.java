// Stand-in for the runtime host's custom notification.
package org.mule.runtime.api.notification;

public class CustomNotification implements Notification {

  private final Object source;
  private final Action action;

  public CustomNotification(Object source, int action) {
    this.source = source;
    this.action = new IntegerAction(action);
  }

  public Object getSource() { return source; }

  @Override
  public Action getAction() { return action; }
}
