/*
 * Lets a parent composite tell a criterion whether a Resource sibling exists.
 */
package com.garletia.module.policies.pointcut;

public interface ResourceCriteriaAware
{
    void setExistingResourceCriteria(boolean value);
}
