package com.garletia.module.policies.manager;

import com.garletia.module.policies.PolicyDefinition;

import java.util.Collection;
import java.util.Set;

/**
 * Applies and removes policy definitions on deployed applications; policies are identified by
 * name.
 */
public interface PoliciesManager {
    /**
     * Applies a policy definition to matching applications.
     *
     * @param policyDefinition Policy definition
     */
    public void applyPolicy(PolicyDefinition policyDefinition);

    /**
     * Applies a list of policies to a given application
     *
     * @param policyDefinitions policies to be applied
     * @param app               application where the policies will be applied
     */
    public void applyPolicies(Collection<PolicyDefinition> policyDefinitions, String app);

    /**
     * Retrieves the list of applied policies for a given application name.
     *
     * @param application application that contains policies
     * @return names of the policies applied to application
     */
    public Set<String> getAppliedPolicies(String application);


    /**
     * Undo a policy based on its package name
     *
     * @param policyDefinition Policy Definition
     */
    public void unapplyPolicy(String policyDefinition);

    /**
     * Undo all applied policies across all applications
     */
    public void unapplyPolicies();

    /**
     * Update policy.
     *
     * @param policyDefinition Policy definition
     */
    public void updatePolicy(PolicyDefinition policyDefinition);


}
