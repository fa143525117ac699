/*
 * Callback told about each plugin added to a manager.
 */
package com.garletia.mule.plugin.manager;

import com.garletia.mule.plugin.ManagedMulePlugin;

public interface PluginRegistrationListener
{
    void onPluginRegistered(ManagedMulePlugin plugin);
}
