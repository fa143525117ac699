/*
 * Change for a definition with no current status, or with none applied; accept calls the
 * PolicyAdded overload of visit.
 */
package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public class PolicyAdded extends ChangeType
{

    public PolicyAdded(PolicyDefinition newDefinition)
    {
        super(newDefinition);
    }

    @Override
    public void accept(ChangeTypeVisitor visitor)
    {
        visitor.visit(this);
    }

}
