/*
 * Declares the per-policy registry view: identity and ordering taken from the policy definition,
 * the processor lists and orders for the before, after and exception stages, and the flows, traits
 * and security schemes the registry holds.
 */
package com.garletia.module.policies.config.spring;

import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.raml.SecurityScheme;
import com.garletia.module.policies.raml.Trait;

import java.util.List;
import java.util.Set;

import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.Registry;
import org.mule.construct.Flow;

/**
 * Policy Registry. Similar to {@link org.mule.api.registry.Registry}, but exposes methods for getting the different
 * policy elements.
 */
public interface PolicyRegistry extends Registry
{

    Integer getId();

    Integer getOrder();

    String getName();

    String getPolicyName();

    PolicyDefinition getPolicyDefinition();

    /**
     * In DefaultPolicyRegistry, this also resyncs the database from the new definition's data
     * collections.
     */
    void updatePolicyDefinition(PolicyDefinition policyDefinition);

    List<MessageProcessor> getBefore();

    Integer getBeforeOrder();

    List<MessageProcessor> getAfter();

    Integer getAfterOrder();

    List<MessageProcessor> getExceptionBefore();

    List<MessageProcessor> getExceptionAfter();

    Set<Flow> getFlows();

    Flow getFlowWithSource();

    Set<Trait> getTraits();

    Set<SecurityScheme> getSecuritySchemes();
}
