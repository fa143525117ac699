// Stand-in for the older-generation host's org.mule.module.launcher.PluginClassLoaderManager: called members only.
package org.mule.module.launcher;

public interface PluginClassLoaderManager {
    void addPluginClassLoader(ClassLoader classLoader);
}
