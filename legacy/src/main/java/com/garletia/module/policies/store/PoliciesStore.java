/*
 * Defines a policy store with the Mule lifecycle (initialise, start, stop, dispose). It holds
 * PolicyDefinitionEntry values keyed by ApiKey and can look up, insert or replace and remove them,
 * with separate "NoPropagation" variants. It can also load one PolicyDefinition by file name and
 * registers PoliciesStoreListener callbacks.
 */
package com.garletia.module.policies.store;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.util.Collection;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;

/**
 * Simple interface to store {@link PolicyDefinitionEntry}.
 */
public interface PoliciesStore extends Initialisable, Startable, Stoppable, Disposable {

    /**
     * Loads all the policy definition entries in the store.
     *
     * @return all policy definition entries contained in this store.
     */
    Collection<PolicyDefinitionEntry> load();

    Collection<PolicyDefinitionEntry> loadApis();

    void upsert(PolicyDefinitionEntry apiPolicyCollection);

    void upsertNoPropagation(PolicyDefinitionEntry currentEntryValue, PolicyDefinitionEntry newEntryValue);

    boolean containsApi(ApiKey apiKey);

    boolean removeEntryNoPropagation(PolicyDefinitionEntry entry);

    boolean removeApi(ApiKey apiKey);

    boolean forceRemoveApi(ApiKey apiKey, MuleContext context);

    PolicyDefinitionEntry getApi(ApiKey apiKey);

    /**
     * Overloads load(), returning one definition found by its file name instead of all entries.
     */
    PolicyDefinition load(String fileName);

    void addListener(PoliciesStoreListener listener);

}
