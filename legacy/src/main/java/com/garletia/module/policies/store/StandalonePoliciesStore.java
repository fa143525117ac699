/*
 * Keeps policy definitions for a single Mule instance in an in-memory
 * StandalonePolicyDefinitionsCache, which the parent class reaches through policyCache(). At
 * initialise() the local XML files are the only source, so every file in the policies directory is
 * parsed, grouped by API and written to the cache, with no primary-instance check and no skipping
 * of known names. The file watcher is initialised last, after the cache holds the startup state.
 */
package com.garletia.module.policies.store;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.PolicyDefinitionClassLoaderHolder;
import com.garletia.module.policies.store.cache.PolicyDefinitionsCache;
import com.garletia.module.policies.store.cache.StandalonePolicyDefinitionsCache;
import com.garletia.module.policies.store.entry.ApiPoliciesEntry;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.lifecycle.InitialisationException;

/**
 * 
 * Class that stores the policies for a Standalone Mule instance.
 *
 */
public class StandalonePoliciesStore extends AbstractPoliciesStore {

    private final PolicyDefinitionsCache policyStoreCache;
    
    public StandalonePoliciesStore(PolicyDefinitionClassLoaderHolder policyDefinitionClassloaderHolder) {
        super(policyDefinitionClassloaderHolder);
        policyStoreCache = new StandalonePolicyDefinitionsCache();
    }

    @Override
    protected PolicyDefinitionsCache policyCache() {
        return policyStoreCache;
    }
    
    @Override
    public void initialise() throws InitialisationException {
        // Collects definitions per API so that each ApiPoliciesEntry is upserted once with its
        // full list.
        Map<ApiKey, List<PolicyDefinition>> onlinePoliciesPerApi = new HashMap<ApiKey, List<PolicyDefinition>>();

        for (File file : getPoliciesDirectoryUtil().getPolicyFiles()) {
            loadCacheEntryFromPolicyFile(onlinePoliciesPerApi, file);
        }
        
        for (Map.Entry<ApiKey, List<PolicyDefinition>> apiEntry: onlinePoliciesPerApi.entrySet()) {
            this.policyStoreCache.upsert(new ApiPoliciesEntry(apiEntry.getKey(), apiEntry.getValue()));
        }

        // Runs after the cache is filled, so the watcher starts from a cache that already matches
        // the files on disk.
        getWatcher().initialise();
    }

}
