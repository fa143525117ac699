// Stand-in for the older-generation host's plugin class loader manager: keeps the class loaders the plugins expose,
// in the order they were added.
package org.mule.module.launcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultPluginClassLoaderManager implements PluginClassLoaderManager {
    private final List<ClassLoader> classLoaders = new CopyOnWriteArrayList<>();

    public void addPluginClassLoader(ClassLoader classLoader) { classLoaders.add(classLoader); }

    public List<ClassLoader> getPluginClassLoaders() { return classLoaders; }
}
