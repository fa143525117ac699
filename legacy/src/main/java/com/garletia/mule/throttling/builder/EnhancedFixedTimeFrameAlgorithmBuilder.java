/*
 * Turns one request limit, a count per period, into a throttling algorithm. When compatibility
 * mode is on, the settings go to the v1 path. Otherwise it builds a v2 sentinel: a
 * Hazelcast-backed one when a Hazelcast manager is registered in the Mule registry, and a
 * standalone one when none is. The algorithm id, derived from the context id, unique identifier,
 * limit and period, names both the sentinel identity and the object store partition. When
 * persistence is enabled, periodic saving is scheduled and the last stored state for that identity
 * is loaded before the sentinel is built.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.api.PersistenceConfiguration;
import com.garletia.mule.throttling.v2.builder.HazelcastSentinelBuilder;
import com.garletia.mule.throttling.v2.builder.SentinelBuilder;
import com.garletia.mule.throttling.v2.builder.StandaloneSentinelBuilder;
import com.garletia.mule.throttling.v2.compatibility.Compatibility;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.identity.SentinelIdentity;
import com.garletia.mule.throttling.v2.memory.persistent.ObjectStorePersistentMemory;
import com.garletia.mule.throttling.v2.memory.persistent.PersistentMemory;
import com.garletia.mule.throttling.v2.persistence.reader.StateReader;
import com.garletia.mule.throttling.v2.persistence.state.State;
import com.garletia.mule.throttling.v2.time.period.SecondsPeriod;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.mule.api.MuleContext;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.util.store.PartitionedPersistentObjectStore;

public class EnhancedFixedTimeFrameAlgorithmBuilder {

	private static final Logger LOGGER = Logger.getLogger(EnhancedFixedTimeFrameAlgorithmBuilder.class);

    /**
     * These fields are filled through the chained setters and read only by build, so they must be
     * set before build is called.
     */
    private long maximumRequestsPerPeriod;
    private MillisPeriod period;
    /**
     * Only the compatibility path receives this date; the v2 branches never read it.
     */
    private DateTime renewalDate;
    private MuleContext muleContext;
	private String algorithmUniqueIdentifier;

    public EnhancedFixedTimeFrameAlgorithmBuilder(MuleContext muleContext, String algorithmUniqueIdentifier) {
        this.muleContext = muleContext;
        this.algorithmUniqueIdentifier = algorithmUniqueIdentifier;
    }

    public EnhancedFixedTimeFrameAlgorithmBuilder setMaximumRequestsPerPeriod(long maximumRequestsPerPeriod) {
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        return this;
    }

    public EnhancedFixedTimeFrameAlgorithmBuilder setPeriod(MillisPeriod period) {
        this.period = period;
        return this;
    }

    public EnhancedFixedTimeFrameAlgorithmBuilder setRenewalDate(DateTime renewalDate) {
        this.renewalDate = renewalDate;
        return this;
    }

    public EnhancedFixedTimeFrameAlgorithmBuilder setAlgorithmUniqueIdentifier(String algorithmUniqueIdentifier) {
        this.algorithmUniqueIdentifier = algorithmUniqueIdentifier;
        return this;
    }

    public ThrottlingAlgorithm build() {
        if (Compatibility.isEnabled()) {
            LOGGER.debug("Compatibility mode is active, Throttling/RateLimit v1 algorithm will be created");
            return new Compatibility(muleContext).algorithm(algorithmUniqueIdentifier, period, maximumRequestsPerPeriod, renewalDate);
        }
        // The v2 path needs setPeriod to have been called, since the period is dereferenced here
        // and again in createAlgorithmId.
        Period v2Period = new com.garletia.mule.throttling.v2.time.period.MillisPeriod(period.getDurationTimeInMillis());
        // A registered Hazelcast manager is what marks this instance as clustered. When none is
        // registered, instanceIsOnCluster sees null and the standalone branch is taken.
        HazelcastManager hazelcastManager = (HazelcastManager) muleContext.getRegistry().get("_muleHazelcastManager");
        boolean isWorkingOnCluster = instanceIsOnCluster(hazelcastManager);
        Identity identity;
        SentinelBuilder sentinelBuilder;
        if (isWorkingOnCluster) {
            // In a cluster the identity carries this node's Hazelcast id, so each node has its own
            // identity for the same algorithm id.
            String nodeId = getNodeId(hazelcastManager);
            identity = new SentinelIdentity(createAlgorithmId(), nodeId);
            sentinelBuilder = new HazelcastSentinelBuilder(identity, hazelcastManager).requests(maximumRequestsPerPeriod, v2Period);
        } else {
            // Standalone, the Mule configuration id is used as the node id, and the window starts
            // counting from now.
            identity = new SentinelIdentity(createAlgorithmId(), muleContext.getConfiguration().getId());
            sentinelBuilder = ((StandaloneSentinelBuilder) new StandaloneSentinelBuilder(identity).requests(maximumRequestsPerPeriod, v2Period)).startingAt(DateTime.now());
        }
        if (PersistenceConfiguration.shouldPersist()) {
            // A store failure is only logged. The sentinel is still built, just without the
            // persistence steps that had not yet run.
            try {
                PersistenceConfiguration persistence = persistentConfiguration(identity.algorithmId(), isWorkingOnCluster);
                // persistence.frequency() is taken as the number of seconds between scheduled
                // saves.
                Period everyXSeconds =  new SecondsPeriod(persistence.frequency());
                sentinelBuilder.scheduledPersistence(everyXSeconds, persistence);
                // Reads the state stored in the configured memory for this identity and gives it
                // to the sentinel as its last known state.
                State lastKnownState = new StateReader(persistence.memory()).read(identity);
                sentinelBuilder.lastKnownState(lastKnownState);
            } catch (ObjectStoreException e) {
                LOGGER.error("Could not initialize Object Store for Throttling/RateLimit persistence", e);
            }
        }
        return sentinelBuilder.build();
    }

    private String getNodeId(HazelcastManager hazelcastManager) {
        String nodeId;
        // In client mode the local endpoint id is used; otherwise the id of the local cluster
        // member is used.
        if(hazelcastManager.isClientModeEnabled()) {
            nodeId = hazelcastManager.getHazelcastInstance().getLocalEndpoint().getUuid();
        } else {
            nodeId = hazelcastManager.getHazelcastInstance().getCluster().getLocalMember().getUuid();
        }
        return nodeId;
    }

    private boolean instanceIsOnCluster(HazelcastManager hazelcastManager) {
        return hazelcastManager != null;
    }

    /**
     * The partition is named by the algorithm id, so each algorithm's data is kept apart.
     * Clustered instances open a partitioned persistent store directly. Standalone ones ask the
     * context's object store manager for a persistent store of that name.
     */
    protected PersistenceConfiguration persistentConfiguration(String partitionName, boolean isWorkingOnCluster) throws ObjectStoreException {
        final ObjectStore objectStore;
        if (isWorkingOnCluster) {
            objectStore = new PartitionedPersistentObjectStore(muleContext);
            ((PartitionedPersistentObjectStore)objectStore).open(partitionName);
        } else {
            objectStore = muleContext.getObjectStoreManager().getObjectStore(partitionName, true);
        }
        PersistentMemory persistentMemory = new ObjectStorePersistentMemory(objectStore);
        return new PersistenceConfiguration(persistentMemory);
    }

    protected String createAlgorithmId() {
        // Example: context id app, identifier u and 10 requests per 60000 ms give
        // gw-throttling-algorithm-app-u-10-60000. Changing the limit or the period therefore
        // yields a different id and a different stored state.
        return "gw-throttling-algorithm-" + muleContext.getConfiguration().getId() + "-" + algorithmUniqueIdentifier + "-" + maximumRequestsPerPeriod + "-" + period.getDurationTimeInMillis();
    }
}
