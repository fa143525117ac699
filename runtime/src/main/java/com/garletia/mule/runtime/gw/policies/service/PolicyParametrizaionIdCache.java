package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;

/**
 * Stores the parametrizationId for a policy given the api and the policy.
 * <p>
 * It is responsibility of the implementation, to setup the cache in a safe way that avoids possible exceptions or values
 * that don't fulfill the domain requirements.
 *
 */
public interface PolicyParametrizaionIdCache {

    /**
     * Associate the given parametrizationId with the API under the policy.
     *
     * @param instance            the api parameter.
     * @param parametrizationId   result of {@code
     *                            com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory#buildParametrizationId
     *                            }.
     */
    void store(Policy policy, Api instance, String parametrizationId);

    /**
     * @param policyDefinition policy reference
     * @param api              reference
     * @return associated parametrizationId, may be null.
     */
    String get(PolicyDefinition policyDefinition, Api api);

    /**
     * Remove the association of the parametrizationId under the policy given.
     *
     * @param policyDefinition current definition
     * @param api              reference
     */
    void remove(PolicyDefinition policyDefinition, Api api);

}
