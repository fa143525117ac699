// Stand-in for the older-generation host's org.mule.context.notification.ClusterNodeNotification: called members only.
package org.mule.context.notification;

public class ClusterNodeNotification extends CustomNotification {
    public static final int PRIMARY_CLUSTER_NODE_SELECTED = 1701;
    public ClusterNodeNotification(Object message, int action) { super(message, action); }
}
