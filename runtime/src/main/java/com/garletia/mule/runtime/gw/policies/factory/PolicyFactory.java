/*
 * Contract for building a Policy from a PolicyDefinition; PolicyFactoryTemplate below is a partial
 * implementation of it.
 */
package com.garletia.mule.runtime.gw.policies.factory;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;

public interface PolicyFactory {

  Policy createFromPolicyDefinition(PolicyDefinition policyDefinition);

}
