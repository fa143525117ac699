/*
 * There is one callback for each concrete change type, so a new change type needs a method here
 * and in every implementer.
 */
package com.garletia.mule.runtime.gw.policies.service.detection.change;

public interface ChangeTypeVisitor
{
    void visit(PolicyAdded policyAdded);

    void visit(PolicyUpdate policyUpdate);

    void visit(PolicyRemoved policyRemoved);

    void visit(PolicyReorder policyReorder);

    void visit(PolicyRevert policyRevert);

    void visit(PolicyUnmodified policyUnmodified);
}
