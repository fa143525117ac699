package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

/**
 * The definition differs from the applied one only in its order.
 */
public class PolicyReorder extends RecoverableChangeType
{

    /**
     * The applied definition keeps the old order, so it can be applied again if reordering fails.
     */
    public PolicyReorder(PolicyDefinition appliedDefinition, PolicyDefinition newDefinition)
    {
        super(appliedDefinition, newDefinition);
    }

    @Override
    public void accept(ChangeTypeVisitor visitor)
    {
        visitor.visit(this);
    }
}
