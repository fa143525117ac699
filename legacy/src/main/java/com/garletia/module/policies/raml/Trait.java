package com.garletia.module.policies.raml;

import java.io.Serializable;
import java.util.Objects;

/**
 * A RAML trait a policy adds to the APIs it applies to: its id and its RAML definition.
 */
public class Trait implements Serializable
{
    private final String id;
    private final String definition;

    public Trait(String id, String definition)
    {
        this.id = id;
        this.definition = definition;
    }

    public String getId()
    {
        return id;
    }

    public String getDefinition()
    {
        return definition;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only when both id and definition match, and either may be null. hashCode uses the
        // same two fields.
        return o instanceof Trait && Objects.equals(id, ((Trait) o).id) && Objects.equals(definition, ((Trait) o).definition);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, definition);
    }
}
