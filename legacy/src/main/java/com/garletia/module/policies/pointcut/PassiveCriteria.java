package com.garletia.module.policies.pointcut;

import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.construct.Flow;

/**
 * Deployment-time side of a criterion, used to select flows ahead of events.
 */
public interface PassiveCriteria
{

    /**
     * @param muleContext the mule context where the flows are stored
     *
     * @return the flows to be selected based on this definition
     */
    Set<Flow> getFlows(MuleContext muleContext);

    /**
     * The passive criteria just returns an identifier representing
     * the definition. This string represents the pointcut definition.
     * For example: api-name and api-version.
     *
     * @return an identifier for this criteria and all possible pointcuts
     * that it can generate.
     */
    String getPassiveIdentifier();

}
