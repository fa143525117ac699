/*
 * Bean that holds the store profile picked in the cluster XML; ClusterNamespaceHandler sets a
 * PerformanceStoreProfile or ReliabileStoreProfile on it.
 */
package com.garletia.mule.cluster.config;

/**
 * Cluster config extension
 */
public class ClusterConfigExtension {

    private ClusterStoreProfile clusterStoreProfile;

    public ClusterStoreProfile getClusterStoreProfile() {
        return clusterStoreProfile;
    }

    public void setClusterStoreProfile(ClusterStoreProfile clusterStoreProfile) {
        this.clusterStoreProfile = clusterStoreProfile;
    }
}
