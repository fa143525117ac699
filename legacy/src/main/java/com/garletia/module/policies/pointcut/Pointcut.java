package com.garletia.module.policies.pointcut;

import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.construct.Flow;

/**
 * Selects the flows of an application a policy applies to.
 */
public interface Pointcut
{
    /**
     * The flows of the given application that this pointcut selects, possibly none.
     */
    Set<Flow> getFlows(MuleContext muleContext);

    /**
     * One of the selected flows that has a message source, or null.
     */
    Flow getFlowWithSource(MuleContext muleContext);
}
