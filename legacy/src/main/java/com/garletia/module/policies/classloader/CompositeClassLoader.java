package com.garletia.module.policies.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Loads classes and resources from several class loaders, asked in order: the first that has a
 * class or resource gives it; resources of every loader are listed.
 */
public class CompositeClassLoader extends ClassLoader
{
    private final List<ClassLoader> classLoaders;

    public CompositeClassLoader(List<ClassLoader> classLoaders)
    {
        // A null parent means only the bootstrap loader is asked before findClass, so every other
        // class comes from the listed loaders.
        super(null);
        // Copied, so later changes to the caller's list have no effect.
        this.classLoaders = new ArrayList<ClassLoader>(classLoaders);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        for (ClassLoader classLoader : classLoaders)
        {
            try
            {
                // Loaders are asked in list order, and the first one that loads the class wins.
                return classLoader.loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
                // asks the next one
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name)
    {
        for (ClassLoader classLoader : classLoaders)
        {
            // The first loader with the resource gives it. Later loaders are not asked.
            URL resource = classLoader.getResource(name);
            if (resource != null)
            {
                return resource;
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException
    {
        List<URL> resources = new ArrayList<URL>();
        for (ClassLoader classLoader : classLoaders)
        {
            for (URL resource : Collections.list(classLoader.getResources(name)))
            {
                // A URL given by more than one loader is listed once, in first-seen order.
                if (!resources.contains(resource))
                {
                    resources.add(resource);
                }
            }
        }
        return Collections.enumeration(resources);
    }
}
