/*
 * Change for a definition that matches its latest status; accept reaches a visit overload that the
 * processor leaves empty.
 */
package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public class PolicyUnmodified extends ChangeType
{

    public PolicyUnmodified(PolicyDefinition newDefinition)
    {
        super(newDefinition);
    }

    @Override
    public void accept(ChangeTypeVisitor visitor)
    {
        visitor.visit(this);
    }

}
