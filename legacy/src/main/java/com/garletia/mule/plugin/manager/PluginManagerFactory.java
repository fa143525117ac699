/*
 * Supplies a PluginManager instance.
 */
package com.garletia.mule.plugin.manager;

public interface PluginManagerFactory
{

    PluginManager create();
}
