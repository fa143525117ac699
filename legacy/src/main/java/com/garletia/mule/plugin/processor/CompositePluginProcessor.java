/*
 * Fans every lifecycle call out to a list of processors in the order they were added, letting
 * several processors act as one. An empty composite does nothing. An exception from one processor
 * stops the remaining ones for that call and propagates to the caller.
 */
package com.garletia.mule.plugin.processor;

import com.garletia.mule.plugin.ManagedMulePlugin;

import java.util.LinkedList;
import java.util.List;

public class CompositePluginProcessor implements PluginProcessor
{

    private List<PluginProcessor> processors = new LinkedList<PluginProcessor>();

    @Override
    public void startPlugin(ManagedMulePlugin managedPlugin)
    {
        for (PluginProcessor processor : this.processors)
        {
            processor.startPlugin(managedPlugin);
        }
    }

    @Override
    public void stopPlugin(ManagedMulePlugin managedPlugin)
    {
        for (PluginProcessor processor : this.processors)
        {
            processor.stopPlugin(managedPlugin);
        }
    }

    @Override
    public void disposePlugin(ManagedMulePlugin managedPlugin)
    {
        for (PluginProcessor processor : this.processors)
        {
            processor.disposePlugin(managedPlugin);
        }
    }

    @Override
    public void initialisePlugin(ManagedMulePlugin managedPlugin)
    {
        for (PluginProcessor processor : this.processors)
        {
            processor.initialisePlugin(managedPlugin);
        }
    }

    public void addProcessor(PluginProcessor processor)
    {
        // Rejecting null here means the loops need no null checks.
        if (processor == null)
        {
            throw new IllegalArgumentException("Processor cannot be null");
        }
        this.processors.add(processor);
    }
}
