package com.garletia.mule.plugin.classloader;

/**
 * A plugin's class loader as others see it: only the classes the filter accepts.
 */
public class FilteringPluginClassLoader extends ClassLoader
{
    private final String pluginName;
    private final ClassLoader pluginClassLoader;
    private final ClassLoaderFilter filter;

    public FilteringPluginClassLoader(String pluginName, ClassLoader pluginClassLoader, ClassLoaderFilter filter)
    {
        // With a null parent and loadClass overridden, every class, java.* included, must pass the
        // filter.
        super(null);
        this.pluginName = pluginName;
        this.pluginClassLoader = pluginClassLoader;
        this.filter = filter;
    }

    public String getPluginName()
    {
        return pluginName;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        if (!filter.accepts(name))
        {
            throw new ClassNotFoundException(String.format("Class '%s' is not exported by plugin '%s'", name, pluginName));
        }
        // The resolve flag is not used; loading is left entirely to the plugin's loader.
        return pluginClassLoader.loadClass(name);
    }
}
