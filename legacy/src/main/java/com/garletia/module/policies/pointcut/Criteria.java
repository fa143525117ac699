package com.garletia.module.policies.pointcut;

import java.io.Serializable;

/**
 * Criteria is a wrapper around the selectors we choose for executing the policy. The criteria
 * can be nested in multiple layers, but we need to differentiate when we match a flow against
 * the activation and the selection of different policies and that's why we need to have two
 * flavors of the same interface: ActiveCriteria and PassiveCriteria.
 */
public interface Criteria extends Serializable, ActiveCriteria, PassiveCriteria
{
    /**
     * Lets visitors walk the criteria tree without type checks.
     */
    void accept(CriteriaVisitor visitor);
}
