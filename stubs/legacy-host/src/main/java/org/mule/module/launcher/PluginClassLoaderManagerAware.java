// Stand-in for the older-generation host's org.mule.module.launcher.PluginClassLoaderManagerAware: called members only.
package org.mule.module.launcher;

public interface PluginClassLoaderManagerAware {
    void setPluginClassLoaderManager(PluginClassLoaderManager pluginClassLoaderManager);
}
