package com.garletia.module.policies.pointcut;

import org.mule.api.MuleEvent;

/**
 * Runtime side of a criterion, evaluated against each event.
 */
public interface ActiveCriteria
{

    /**
     * Checks if the criteria matches the current event
     *
     * @param event the current event being processed
     *
     * @return true if this criteria matches the current event
     */
    boolean matches(MuleEvent event);

    /**
     * When this criteria evaluates as true this method
     * returns the identifier for this criteria.
     *
     * @param event the current event being processed
     *
     * @return an identifier for this criteria, used to
     * identify a pointcut.
     */
    String getActiveIdentifier(MuleEvent event);

}
