package com.garletia.module.policies.raml;

import java.io.Serializable;
import java.util.Objects;

/**
 * A RAML security scheme a policy adds to the APIs it applies to: its id and its RAML definition.
 */
public class SecurityScheme implements Serializable
{
    private final String id;
    private final String definition;

    public SecurityScheme(String id, String definition)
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
        return o instanceof SecurityScheme && Objects.equals(id, ((SecurityScheme) o).id) && Objects.equals(definition, ((SecurityScheme) o).definition);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, definition);
    }
}
