package com.garletia.mule.plugin.classloader;

import com.garletia.mule.plugin.factory.PluginDescriptor;

/**
 * Exposes the classes whose names start with one of the plugin's exported prefixes and none of its
 * blocked ones.
 */
public class PluginClassLoaderFilter implements ClassLoaderFilter
{
    private final PluginDescriptor descriptor;

    public PluginClassLoaderFilter(PluginDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    @Override
    public boolean accepts(String className)
    {
        // Blocked prefixes are checked first, so they win over exports. With "com.a" exported and
        // "com.a.impl" blocked, com.a.impl.X is rejected. Plain startsWith also lets "com.a" match
        // "com.ab.Y".
        for (String blocked : descriptor.getBlockedPrefixNames())
        {
            if (className.startsWith(blocked))
            {
                return false;
            }
        }
        for (String exported : descriptor.getExportedPrefixNames())
        {
            if (className.startsWith(exported))
            {
                return true;
            }
        }
        return false;
    }
}
