/*
 * Serializable task that, when run on a Hazelcast member, returns the UUIDs of the clients
 * connected to that member. Hazelcast injects the member's instance through setHazelcastInstance
 * before call uses it.
 */
package com.garletia.mule.cluster.hazelcast;

import com.hazelcast.core.Client;
import com.hazelcast.core.ClientService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Callable;

public class ClientCollectorCallback implements Callable<Collection<String>>, HazelcastInstanceAware, Serializable {
    /**
     * Transient, so only the task itself is serialized and the member that runs it supplies its
     * own instance.
     */
    private transient HazelcastInstance instance;

    public Collection<String> call() throws Exception {
        ClientService clientService = instance.getClientService();
        Collection<Client> connectedClients = clientService.getConnectedClients();

        // A set, so duplicate UUIDs collapse into one entry; an empty set means no clients are
        // connected.
        Collection<String> uuids = new HashSet<String>();
        for (Client connectedClient : connectedClients) {
            uuids.add( connectedClient.getUuid());
        }
        return uuids;
    }

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.instance = hazelcastInstance;
    }
}
