/*
 * Declares one callback per criteria node type so a visitor can handle each node kind separately.
 */
package com.garletia.module.policies.pointcut;

/**
 * Visitor pattern for criteria tree nodes
 */
public interface CriteriaVisitor
{
    void visit(APIPlatformCriteria apiPlatformCriteria);

    void visit(CompositeCriteria compositeCriteria);

    void visit(Resource resource);

    void visit(AbstractRegexCriteria abstractRegexCriteria);
}
