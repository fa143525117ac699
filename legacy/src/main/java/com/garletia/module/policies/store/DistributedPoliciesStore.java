/*
 * Keeps policy definitions in a Hazelcast map named per cluster and keeps that map in step with
 * the XML files in the local policies directory. The constructor wraps the cluster map in a
 * DistributedPolicyDefinitionsCache, which the parent class reaches through policyCache().
 * initialise() must run first: it reconciles the map and the disk, then registers a
 * DistributedPoliciesMapEntryListener on the same map, and only then initialises the file watcher.
 */
package com.garletia.module.policies.store;

import com.hazelcast.core.Member;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.PolicyDefinitionClassLoaderHolder;
import com.garletia.module.policies.lifecyle.GateKeeper;
import com.garletia.module.policies.store.cache.DistributedPolicyDefinitionsCache;
import com.garletia.module.policies.store.cache.PolicyDefinitionsCache;
import com.garletia.module.policies.store.entry.ApiPoliciesEntry;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores policy definitions within a distributed environment
 */
public class DistributedPoliciesStore extends AbstractPoliciesStore {

    private static final Logger LOGGER = Logger.getLogger(DistributedPoliciesStore.class);

    private static final String MAP_PREFIX = "gateway-policies-map-*";
    /**
     * Drops the trailing "*" from the prefix and appends "policies", giving
     * "gateway-policies-map-policies".
     */
    private static final String MAP_NAME = MAP_PREFIX.substring(0, MAP_PREFIX.length() - 1) + "policies";

    private final HazelcastManager hazelcastManager;
    private final PolicyDefinitionsCache policyStoreCache;
    private final boolean clusterIsClientMode;

    public DistributedPoliciesStore(HazelcastManager hazelcastManager, boolean clusterIsClientMode, PolicyDefinitionClassLoaderHolder policyDefinitionClassloaderHolder) {
        super(policyDefinitionClassloaderHolder);
        this.clusterIsClientMode = clusterIsClientMode;
        this.hazelcastManager = hazelcastManager;
        // The cache and the listener added in initialise() both look the map up through
        // getPoliciesMapName with the same cluster id, so they share one distributed map.
        this.policyStoreCache = new DistributedPolicyDefinitionsCache(hazelcastManager.getHazelcastInstance().<java.io.Serializable, PolicyDefinitionEntry>getMap(getPoliciesMapName(hazelcastManager.getClusterId())));
    }

    @Override
    protected PolicyDefinitionsCache policyCache() {
        return policyStoreCache;
    }

    @Override
    public void initialise() {
        loadCacheEntries();
        // The true argument asks Hazelcast to include entry values in the events, so the listener
        // receives the changed PolicyDefinitionEntry and not only its key.
        this.hazelcastManager.getHazelcastInstance().getMap(getPoliciesMapName(hazelcastManager.getClusterId())).addEntryListener(new DistributedPoliciesMapEntryListener(this, clusterIsClientMode), true);
        this.getWatcher().initialise();
    }

    public Member getLocalMember() {
        return this.hazelcastManager.getHazelcastInstance().getCluster().getLocalMember();
    }

    /**
     * Works in three passes: read local files that the cluster map lacks, push the grouped results
     * into the map, then update the gateway and the disk from everything now in the map.
     */
    private void loadCacheEntries() {
        long startTime = System.currentTimeMillis();
        Map<ApiKey,List<PolicyDefinition>> onlinePoliciesPerApi = new HashMap<ApiKey, List<PolicyDefinition>>();

        for (File file : getPoliciesDirectoryUtil().getPolicyFiles()) {
            // Files whose name is already a key in the cache are skipped here, so the cluster copy
            // wins over the local file.
            if (!this.policyStoreCache.containsPolicyDefinition(file.getName())) {
                //Only primary instance in polling mode can load everything related to an API.
                if (this.hazelcastManager.isPrimaryPollingInstance()){
                    // Groups the parsed definitions by API into onlinePoliciesPerApi, so that each
                    // API is later written to the map as a single entry.
                    loadCacheEntryFromPolicyFile(onlinePoliciesPerApi, file);
                } else {
                    //If I (this instance) am not the primary, and I find an API that is not present in the cache, then I remove the local file
                    getPoliciesDirectoryUtil().removePolicy(file.getName());
                }
            }
        }

        // Each upsert holds the full list of one API's definitions from disk, so an API is never
        // added piecemeal.
        for (Map.Entry<ApiKey, List<PolicyDefinition>> apiEntry: onlinePoliciesPerApi.entrySet()) {
            this.policyStoreCache.upsert(new ApiPoliciesEntry(apiEntry.getKey(), apiEntry.getValue()));
        }

        // Every entry is read back from the map, including those loaded by other members, so this
        // member ends up with the whole cluster state.
        for (PolicyDefinitionEntry entry: this.policyStoreCache.getAll()) {
            if (entry.isOnline()) {
                GateKeeper.instance().updateApiTargetPolicies(entry);
            }

            //Store locally any policies present in the cache but missing on disk
            for (PolicyDefinition policyDefinition : entry.getPolicyDefinitions()) {
                if (!this.containsFile(policyDefinition.getName())) {
                    this.storeFile(policyDefinition);
                }
            }
        }

        // The elapsed time is only worked out when debug logging is on, since the start time is
        // otherwise unused.
        if (LOGGER.isDebugEnabled()) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            LOGGER.debug("-= Shared map policy loading complete (took " + elapsedTime + "ms)");
        }
    }

    /**
     * Prefixes the shared name with the cluster id, for example "c1" gives
     * "c1_gateway-policies-map-policies".
     */
    public static String getPoliciesMapName(String clusterId){
        return clusterId + "_" + MAP_NAME;
    }
}
