package com.garletia.mule.runtime.gw.policies.service.detection.change;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

/**
 * One change between the policies applied to an API and the policies it should have.
 */
public abstract class ChangeType
{

    private final PolicyDefinition definition;

    public ChangeType(PolicyDefinition definition)
    {
        this.definition = definition;
    }

    /**
     * The definition the API should have after the change (for a removal, the one to remove).
     */
    public PolicyDefinition getDefinition()
    {
        return definition;
    }

    /**
     * Each subclass calls visitor.visit(this), so the overload for its own type is chosen.
     */
    public abstract void accept(ChangeTypeVisitor visitor);

    @Override
    public String toString()
    {
        // Prints, for example, PolicyAdded{...}, using the definition's own toString.
        return getClass().getSimpleName() + "{" + definition + "}";
    }
}
