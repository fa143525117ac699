package com.garletia.module.policies.pointcut;

import java.util.Collection;

/**
 * Beans of a policy that are given the policy's pointcuts.
 */
public interface PointcutAware
{
    /**
     * Receives every pointcut of the policy this bean belongs to.
     */
    void setPointcuts(Collection<Pointcut> pointcuts);
}
