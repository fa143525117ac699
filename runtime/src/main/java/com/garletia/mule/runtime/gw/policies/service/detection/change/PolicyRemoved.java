/*
 * Change for a current policy missing from the new set; it holds the latest status's definition
 * and dispatches to visit(PolicyRemoved).
 */
package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public class PolicyRemoved extends ChangeType
{

    public PolicyRemoved(PolicyDefinition newDefinition)
    {
        super(newDefinition);
    }

    @Override
    public void accept(ChangeTypeVisitor visitor)
    {
        visitor.visit(this);
    }

}
