// Stand-in for the runtime host's notification about this cluster node (e.g. becoming the primary node).
package org.mule.runtime.api.notification;

public class ClusterNodeNotification extends AbstractServerNotification {

  public ClusterNodeNotification(String message, int action) {
    super(message, action);
  }
}
