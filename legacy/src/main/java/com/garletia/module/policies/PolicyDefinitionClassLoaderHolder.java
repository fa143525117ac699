/*
 * Lazily builds and caches one composite class loader, with the calling thread's context loader
 * first and every plugin class loader after it. The plugin manager must be set before the first
 * call. Once the loader is built, it is returned as is and the manager is never consulted again.
 */
package com.garletia.module.policies;

import com.garletia.module.policies.classloader.CompositeClassLoader;

import java.util.ArrayList;
import java.util.List;

import org.mule.module.launcher.PluginClassLoaderManager;

public class PolicyDefinitionClassLoaderHolder {

    private volatile ClassLoader classLoader;

    private PluginClassLoaderManager pluginClassLoaderManager;

    public ClassLoader getClassLoader() {
        if (classLoader != null) {
            return classLoader;
        }
        if (pluginClassLoaderManager == null) {
            throw new IllegalStateException("pluginClassLoaderManager not set");
        }
        List<ClassLoader> classLoaders = new ArrayList<ClassLoader>(pluginClassLoaderManager.getPluginClassLoaders());
        // Index 0 makes the context loader current at the first call take precedence over the
        // plugin loaders.
        classLoaders.add(0, Thread.currentThread().getContextClassLoader());
        this.classLoader = new CompositeClassLoader(classLoaders);
        return this.classLoader;
    }

    public void setPluginClassLoaderManager(PluginClassLoaderManager pluginClassLoaderManager) {
        this.pluginClassLoaderManager = pluginClassLoaderManager;
    }
}
