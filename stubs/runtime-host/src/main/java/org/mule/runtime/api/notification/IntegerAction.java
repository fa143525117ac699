// Stand-in for the runtime host's numeric notification action.
package org.mule.runtime.api.notification;

public final class IntegerAction implements Notification.Action {

  private final int actionId;

  public IntegerAction(int actionId) {
    this.actionId = actionId;
  }

  @Override
  public int getActionId() { return actionId; }

  @Override
  public boolean equals(Object o) { return o instanceof Notification.Action && ((Notification.Action) o).getActionId() == actionId; }

  @Override
  public int hashCode() { return actionId; }

  @Override
  public String toString() { return String.valueOf(actionId); }
}
