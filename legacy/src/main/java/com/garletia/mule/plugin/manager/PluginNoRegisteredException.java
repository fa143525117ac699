/*
 * Unchecked error carrying the unknown plugin name in its message.
 */
package com.garletia.mule.plugin.manager;

public class PluginNoRegisteredException extends RuntimeException
{

    public PluginNoRegisteredException(String pluginName)
    {
        super(String.format("No plugin named '%s' is registered", pluginName));
    }
}
