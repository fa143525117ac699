/*
 * Returns the cluster-wide clock time as a task that can be sent to a Hazelcast member; that
 * member must inject its instance through setHazelcastInstance before call runs.
 */
package com.garletia.mule.throttling.memory.hazelcast.callbacks;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class CurrentTimeInMillisCallable implements Serializable, Callable<Long>, HazelcastInstanceAware {

    private static final long serialVersionUID = -50617546395309311L;

    private HazelcastInstance hazelcastInstance;

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public Long call() throws Exception {
        // Cluster time rather than this machine's local clock, so every caller reads the same
        // timeline.
        return hazelcastInstance.getCluster().getClusterTime();
    }
}
