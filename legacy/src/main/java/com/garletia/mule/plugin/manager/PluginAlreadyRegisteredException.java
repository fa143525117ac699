/*
 * Unchecked error carrying the clashing plugin name in its message.
 */
package com.garletia.mule.plugin.manager;

public class PluginAlreadyRegisteredException extends RuntimeException
{

    public PluginAlreadyRegisteredException(String pluginName)
    {
        super(String.format("There is already a registered plugin named '%s'", pluginName));
    }
}
