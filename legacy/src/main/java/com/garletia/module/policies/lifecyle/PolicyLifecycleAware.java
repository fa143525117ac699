package com.garletia.module.policies.lifecyle;

import com.garletia.module.policies.config.spring.PolicyRegistry;

/**
 * Allows a component to handle policy lifecycle associated with policies.
 */
public interface PolicyLifecycleAware
{

    /**
     * Signals a policy being unapplied
     *
     * @param policy The unapplied policy's registry.
     */
    void policyUnapplied(PolicyRegistry policy);

}
