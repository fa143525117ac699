/*
 * Persists the entries of a Hazelcast map of policy definitions as files through
 * PoliciesDirectoryUtil, so the map can be filled from the policies directory and written back to
 * it. Keys are the names of the stored policy files, since loadAllKeys builds them from those file
 * names. The read paths tolerate failure: a policy that cannot be read is left out or returned as
 * null. The write and delete paths wrap every failure in a RuntimeException so the map operation
 * fails, and their bulk forms stop at the first entry that fails.
 */
package com.garletia.module.policies.store;

import com.hazelcast.core.MapLoader;
import com.hazelcast.core.MapStore;
import com.garletia.module.policies.InvalidPolicyDefinitionException;
import com.garletia.module.policies.PolicyDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DistributedPoliciesMapStore implements MapLoader<String, PolicyDefinition>, MapStore<String, PolicyDefinition> {

    private static final Logger LOGGER = Logger.getLogger(DistributedPoliciesMapStore.class);
    /**
     * Every load, store, delete and existence check goes through this helper, and the class keeps
     * no other state.
     */
    private PoliciesDirectoryUtil policiesDirectoryUtil = new PoliciesDirectoryUtil();

    @Override
    public PolicyDefinition load(String key) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading [" + key + "] from policies map store");
        }
        PolicyDefinition policyDefinition = null;
        // Any failure, including a missing or unparsable file, is logged only at debug level and
        // becomes a null result.
        try {
            policyDefinition = policiesDirectoryUtil.getPolicyDefinition(key);
        } catch (Exception e) {
            LOGGER.debug("Unable to load policy definition: " + e.getMessage());
        }
        return policyDefinition;
    }

    public Map<String, PolicyDefinition> loadAll(Collection<String> keys) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading [" + StringUtils.join(keys, ",") + "] from policies map store");
        }
        Map<String, PolicyDefinition> ret = new HashMap<String, PolicyDefinition>();
        // A key whose read throws is logged and skipped, so the result can hold fewer entries than
        // keys: three keys with one bad file give two entries.
        for (String key : keys) {
            try {
                ret.put(key, policiesDirectoryUtil.getPolicyDefinition(key));
            } catch (Exception e) {
                LOGGER.error("Unable to load policy " + key + ". Reason: " + e.getMessage());
            }
        }
        return ret;
    }

    @Override
    public Set<String> loadAllKeys() {
        Set<String> ret = new HashSet<String>();
        try {
            File[] policies = policiesDirectoryUtil.getStoredPolicies();

            // Each stored file's name becomes one key; a missing directory leaves the set empty.
            for (int i = 0; i < policies.length; i++) {
                ret.add(policies[i].getName());
            }
        } catch (FileNotFoundException e) {
            // When there are no policies directory nothing has been stored yet
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading all keys (" + ret.size() + ") from policies map store");
        }
        return ret;
    }

    @Override
    public void store(String key, PolicyDefinition policyDefinition) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Storing policy [" + key + "] [hashCode=" + policyDefinition.hashCode() + "] into policies map store");
        }
        try {
            // Checked failures are logged and rethrown unchecked, because MapStore.store declares
            // no checked exceptions.
            policiesDirectoryUtil.storePolicyDefinition(key, policyDefinition);
        } catch (FileNotFoundException e) {
            LOGGER.error("Unable to write policy definition: " + e.getMessage());
            throw new RuntimeException(e);
        } catch (IOException e) {
            LOGGER.error("Unable to write policy definition: " + e.getMessage());
            throw new RuntimeException(e);
        } catch (InvalidPolicyDefinitionException e) {
            LOGGER.error("Unable to write policy definition: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void storeAll(Map<String, PolicyDefinition> stringPolicyDefinitionMap) {
        // Entries are written one at a time, so the first failing store throws, leaving earlier
        // entries written and later ones untouched.
        for (String key : stringPolicyDefinitionMap.keySet()) {
            store(key, stringPolicyDefinitionMap.get(key));
        }
    }

    @Override
    public void delete(String key) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Deleting policy [" + key + "] from policies map store");
        }
        try {
            policiesDirectoryUtil.removePolicy(key);
        } catch (Exception e) {
            LOGGER.error("Unable to delete policy definition: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void deleteAll(Collection<String> strings) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Deleting policies [" + StringUtils.join(strings, ",") + "] from policies map store");
        }

        // As with storeAll, the first failing delete throws and the remaining keys are not
        // deleted.
        for (String key : strings) {
            delete(key);
        }
    }

    public boolean contains(String key) {
        try {
            // Any error while checking is reported as the policy being absent.
            return policiesDirectoryUtil.existsPolicy(key);
        } catch (Exception e) {
            return false;
        }
    }

}
