/*
 * Hooks that run around each plugin lifecycle step, one per step.
 */
package com.garletia.mule.plugin.processor;

import com.garletia.mule.plugin.ManagedMulePlugin;

public interface PluginProcessor
{

    void startPlugin(ManagedMulePlugin managedPlugin);

    void stopPlugin(ManagedMulePlugin managedPlugin);

    void initialisePlugin(ManagedMulePlugin managedPlugin);

    void disposePlugin(ManagedMulePlugin managedPlugin);
}
