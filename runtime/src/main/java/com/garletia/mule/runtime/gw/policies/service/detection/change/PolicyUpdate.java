package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

/**
 * A changed definition replaces the applied one.
 */
public class PolicyUpdate extends RecoverableChangeType
{

    /**
     * getDefinition() returns the new definition, and the replaced one stays available through
     * getAppliedDefinition().
     */
    public PolicyUpdate(PolicyDefinition appliedDefinition, PolicyDefinition newDefinition)
    {
        super(appliedDefinition, newDefinition);
    }

    @Override
    public void accept(ChangeTypeVisitor visitor)
    {
        visitor.visit(this);
    }
}
