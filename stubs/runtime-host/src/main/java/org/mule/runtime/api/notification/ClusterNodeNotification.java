// Stand-in for the runtime host's notification about this cluster node (e.g. becoming the primary node).
package org.mule.runtime.api.notification;

public class ClusterNodeNotification implements Notification {

  private final String message;
  private final int action;

  public ClusterNodeNotification(String message, int action) {
    this.message = message;
    this.action = action;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public int getAction() {
    return action;
  }
}
