package com.garletia.mule.plugin.factory;

/**
 * A configurable property of a plugin (a field marked {@link com.garletia.mule.plugin.PluginProperty}):
 * name, description, current value, and whether it can change without a restart.
 */
public class PluginPropertyDescriptor
{
    private String name;
    private String description;
    /**
     * Null when the property's getter returned null.
     */
    private String value;
    /**
     * True until it is set. The discoverer always sets it from the annotation.
     */
    private boolean dynamic = true;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean isDynamic()
    {
        return dynamic;
    }

    public void setDynamic(boolean dynamic)
    {
        this.dynamic = dynamic;
    }
}
