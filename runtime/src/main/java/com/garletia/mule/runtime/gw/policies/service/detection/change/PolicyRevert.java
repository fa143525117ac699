/*
 * Change where the new definition differs from the latest one but equals the applied one; accept
 * calls the PolicyRevert overload.
 */
package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public class PolicyRevert extends ChangeType
{

    public PolicyRevert(PolicyDefinition newDefinition)
    {
        super(newDefinition);
    }

    @Override
    public void accept(ChangeTypeVisitor visitor)
    {
        visitor.visit(this);
    }

}
