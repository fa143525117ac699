/*
 * Callback contract that tells listeners about policy definitions that were added, changed or
 * removed, the last given by name only.
 */
package com.garletia.module.policies.store;

import com.garletia.module.policies.PolicyDefinition;

/**
 * Listener for new, removed and changed policies.
 *
 */
public interface PoliciesStoreListener {

    public void onNewPolicy(PolicyDefinition policyDefinition);

    public void onRemovedPolicy(final String policyName);

    public void onChangedPolicy(PolicyDefinition policyDefinition);

}
