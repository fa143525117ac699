// Stand-in for the older-generation host's org.mule.module.launcher.PluginClassLoaderManager: called members only.
package org.mule.module.launcher;

import java.util.List;

public interface PluginClassLoaderManager {
    void addPluginClassLoader(ClassLoader classLoader);
    List<ClassLoader> getPluginClassLoaders();
}
