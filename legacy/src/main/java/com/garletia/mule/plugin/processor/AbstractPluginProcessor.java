/*
 * Template that filters each lifecycle call through accepts, so a subclass handles only the
 * plugins it claims and ignores the rest. Start and stop are final, so that filter always applies
 * to them. Initialise and dispose may be overridden, which can bypass the filter.
 */
package com.garletia.mule.plugin.processor;

import com.garletia.mule.plugin.ManagedMulePlugin;

public abstract class AbstractPluginProcessor implements PluginProcessor
{

    @Override
    public final void startPlugin(ManagedMulePlugin managedPlugin)
    {
        // A plugin not accepted is a silent no-op, not an error.
        if (accepts(managedPlugin))
        {
            doStartPlugin(managedPlugin);
        }
    }

    @Override
    public final void stopPlugin(ManagedMulePlugin managedPlugin)
    {
        if (accepts(managedPlugin))
        {
            doStopPlugin(managedPlugin);
        }
    }

    @Override
    public void initialisePlugin(ManagedMulePlugin managedPlugin)
    {
        if (accepts(managedPlugin))
        {
            doInitializePlugin(managedPlugin);
        }

    }

    @Override
    public void disposePlugin(ManagedMulePlugin managedPlugin)
    {
        if (accepts(managedPlugin))
        {
            doDisposePlugin(managedPlugin);
        }
    }

    protected abstract void doDisposePlugin(ManagedMulePlugin managedPlugin);

    protected abstract void doInitializePlugin(ManagedMulePlugin managedPlugin);

    protected abstract boolean accepts(ManagedMulePlugin managedPlugin);

    protected abstract void doStartPlugin(ManagedMulePlugin managedPlugin);

    protected abstract void doStopPlugin(ManagedMulePlugin managedPlugin);
}
