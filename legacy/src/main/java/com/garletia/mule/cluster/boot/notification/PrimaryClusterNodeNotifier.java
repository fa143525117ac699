/*
 * Hook that HazelcastLocker calls while it holds the cluster polling lock.
 */
package com.garletia.mule.cluster.boot.notification;

public interface PrimaryClusterNodeNotifier {

    void notifyPrimaryClusterNode();

}
