/*
 * Ties one plugin instance to its descriptor and to delegates for property discovery and
 * configuration, so callers can use a single object for all of them. Name and enabled state are
 * read from and written to the shared descriptor. Configuring checks each supplied name against
 * the discovered properties before any value reaches the configurer. Then, if the plugin is
 * enabled and it declares at least one non-dynamic property, it stops and starts the plugin so
 * those values take effect.
 */
package com.garletia.mule.plugin;

import com.garletia.mule.plugin.factory.PluginConfigurer;
import com.garletia.mule.plugin.factory.PluginDescriptor;
import com.garletia.mule.plugin.factory.PluginPropertyDescriptor;
import com.garletia.mule.plugin.factory.PluginPropertyDiscoverer;
import com.garletia.mule.plugin.manager.PluginLifecycleException;

import java.util.List;
import java.util.Map;

import org.mule.api.MuleException;

public class ManagedMulePlugin implements PluginConfigurer, PluginPropertyDiscoverer
{

    private final PluginDescriptor descriptor;
    private final MulePlugin plugin;
    private final PluginConfigurer pluginConfigurer;
    private final PluginPropertyDiscoverer propertyDiscoverer;

    public ManagedMulePlugin(PluginDescriptor descriptor, MulePlugin plugin, PluginConfigurer pluginConfigurer, PluginPropertyDiscoverer propertyDiscoverer)
    {
        this.descriptor = descriptor;
        this.plugin = plugin;
        this.pluginConfigurer = pluginConfigurer;
        this.propertyDiscoverer = propertyDiscoverer;
    }

    public String getName()
    {
        return descriptor.getName();
    }

    public boolean isEnabled()
    {
        return descriptor.isEnabled();
    }

    public void setEnabled(boolean enabled)
    {
        descriptor.setEnabled(enabled);
    }

    public PluginDescriptor getDescriptor()
    {
        return descriptor;
    }

    public MulePlugin getPlugin()
    {
        return plugin;
    }

    @Override
    public List<PluginPropertyDescriptor> discoverProperties()
    {
        return propertyDiscoverer.discoverProperties();
    }

    @Override
    public void configure(Map<String, String> properties)
    {
        // Descriptors are fetched once and reused for both the name check and the restart
        // decision.
        List<PluginPropertyDescriptor> propertyDescriptors = discoverProperties();
        // Runs before the configurer so an unknown name throws InvalidPropertyNameException with
        // nothing applied; an empty map passes.
        validatePropertyNames(properties, propertyDescriptors);

        pluginConfigurer.configure(properties);

        // Non-dynamic properties only take effect after a restart
        if (isEnabled() && hasStaticProperty(propertyDescriptors))
        {
            restartPlugin();
        }
    }

    /**
     * If stop throws, start is never attempted; a MuleException from either call becomes an
     * unchecked PluginLifecycleException naming the plugin.
     */
    private void restartPlugin()
    {
        try
        {
            plugin.stop();
            plugin.start();
        }
        catch (MuleException e)
        {
            throw new PluginLifecycleException(String.format("Error restarting plugin '%s'", descriptor.getName()), e);
        }
    }

    private void validatePropertyNames(Map<String, String> properties, List<PluginPropertyDescriptor> propertyDescriptors)
    {
        for (String propertyName : properties.keySet())
        {
            if (!hasProperty(propertyDescriptors, propertyName))
            {
                throw new InvalidPropertyNameException(propertyName);
            }
        }
    }

    /**
     * Linear scan with exact, case-sensitive name equality.
     */
    private boolean hasProperty(List<PluginPropertyDescriptor> descriptors, String propertyName)
    {
        for (PluginPropertyDescriptor descriptor : descriptors)
        {
            if (descriptor.getName().equals(propertyName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true at the first non-dynamic descriptor and false for an empty list.
     */
    private boolean hasStaticProperty(List<PluginPropertyDescriptor> descriptors)
    {
        for (PluginPropertyDescriptor descriptor : descriptors)
        {
            if (!descriptor.isDynamic())
            {
                return true;
            }
        }

        return false;
    }
}
