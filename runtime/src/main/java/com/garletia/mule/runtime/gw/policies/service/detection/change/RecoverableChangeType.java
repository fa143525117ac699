package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

/**
 * A change that replaces an applied definition, which can be applied again if the change fails.
 */
public abstract class RecoverableChangeType extends ChangeType
{

    /**
     * The definition that was running before the change, kept so it can be restored.
     */
    private final PolicyDefinition appliedDefinition;

    public RecoverableChangeType(PolicyDefinition appliedDefinition, PolicyDefinition newDefinition)
    {
        super(newDefinition);
        this.appliedDefinition = appliedDefinition;
    }

    public PolicyDefinition getAppliedDefinition()
    {
        return appliedDefinition;
    }
}
