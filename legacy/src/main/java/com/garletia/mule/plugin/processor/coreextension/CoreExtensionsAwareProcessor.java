/*
 * Hands a fixed list of Mule core extensions to plugins that implement CoreExtensionsAware:
 * initialization injects the list into the plugin and disposal sets it back to null, while start
 * and stop do nothing. accepts tests the plugin's type, and both hooks cast without checking, so a
 * plugin of another type would make them throw ClassCastException.
 */
package com.garletia.mule.plugin.processor.coreextension;

import com.garletia.mule.plugin.ManagedMulePlugin;
import com.garletia.mule.plugin.processor.AbstractPluginProcessor;

import java.util.List;

import org.mule.CoreExtensionsAware;
import org.mule.MuleCoreExtension;

public class CoreExtensionsAwareProcessor extends AbstractPluginProcessor
{

    /**
     * The same list reference is passed to every accepted plugin, so all of them share it.
     */
    private final List<MuleCoreExtension> coreExtensions;

    public CoreExtensionsAwareProcessor(List<MuleCoreExtension> coreExtensions)
    {
        this.coreExtensions = coreExtensions;
    }


    @Override
    protected void doStartPlugin(ManagedMulePlugin managedPlugin)
    {
    }

    @Override
    protected void doStopPlugin(ManagedMulePlugin managedPlugin)
    {
    }

    @Override
    protected void doDisposePlugin(ManagedMulePlugin managedPlugin)
    {
        final CoreExtensionsAware coreExtensionAware = (CoreExtensionsAware) managedPlugin.getPlugin();
        coreExtensionAware.setCoreExtensions(null);
    }

    @Override
    protected void doInitializePlugin(ManagedMulePlugin managedPlugin)
    {
        final CoreExtensionsAware coreExtensionAware = (CoreExtensionsAware) managedPlugin.getPlugin();
        coreExtensionAware.setCoreExtensions(coreExtensions);
    }

    @Override
    protected boolean accepts(ManagedMulePlugin managedPlugin)
    {
        return managedPlugin.getPlugin() instanceof CoreExtensionsAware;
    }
}
