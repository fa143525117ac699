/*
 * Unchecked exception thrown when a configured property name matches none of a plugin's discovered
 * properties.
 */
package com.garletia.mule.plugin;

public class InvalidPropertyNameException extends RuntimeException
{

    public InvalidPropertyNameException(String propertyName)
    {
        this(propertyName, null);
    }

    public InvalidPropertyNameException(String propertyName, Throwable e)
    {
        super(String.format("Invalid property name '%s'", propertyName), e);
    }
}
