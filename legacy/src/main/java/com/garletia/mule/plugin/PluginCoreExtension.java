/*
 * Mule core extension that builds and owns the plugin manager and drives it through Mule's
 * lifecycle. initialise creates and initialises the manager, start and stop forward to it, and
 * dispose releases it. The deployment service and core extensions must be injected before
 * initialise, because the processor chain is built then. The manager combines a file-system
 * discoverer, a plugin factory and a composite processor. It registers this object as a listener,
 * so each reported plugin's class loader is wrapped with a descriptor-based filter and handed to
 * Mule's plugin class loader manager.
 */
package com.garletia.mule.plugin;

import com.garletia.mule.plugin.classloader.FileSystemPluginClassLoaderFactory;
import com.garletia.mule.plugin.classloader.FilteringPluginClassLoader;
import com.garletia.mule.plugin.classloader.PluginClassLoaderFilter;
import com.garletia.mule.plugin.discoverer.FileSystemPluginDiscoverer;
import com.garletia.mule.plugin.discoverer.PluginDiscoverer;
import com.garletia.mule.plugin.factory.MulePluginConfigurerFactory;
import com.garletia.mule.plugin.factory.MulePluginFactory;
import com.garletia.mule.plugin.factory.MulePluginPropertyDiscovererFactory;
import com.garletia.mule.plugin.factory.PluginFactory;
import com.garletia.mule.plugin.manager.MulePluginManagerFactory;
import com.garletia.mule.plugin.manager.PluginManager;
import com.garletia.mule.plugin.manager.PluginRegistrationListener;
import com.garletia.mule.plugin.processor.CompositePluginProcessor;
import com.garletia.mule.plugin.processor.PluginProcessor;
import com.garletia.mule.plugin.processor.coreextension.CoreExtensionsAwareProcessor;
import com.garletia.mule.plugin.processor.deployment.DeploymentListenerProviderProcessor;
import com.garletia.mule.plugin.processor.deployment.DeploymentServiceAwareProcessor;

import java.io.File;
import java.util.List;

import org.mule.CoreExtensionsAware;
import org.mule.MuleCoreExtension;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.PluginClassLoaderManager;
import org.mule.module.launcher.PluginClassLoaderManagerAware;
import org.mule.util.StringUtils;

public class PluginCoreExtension implements MuleCoreExtension, DeploymentServiceAware, PluginClassLoaderManagerAware, PluginRegistrationListener, CoreExtensionsAware
{

    /**
     * System property naming the plugins folder; an unset or empty value falls back to
     * DEFAULT_PLUGINS_DIR under mule.home.
     */
    public static final String PLUGINS_DIR_PROPERTY = "mule.plugins.dir";
    public static final String DEFAULT_PLUGINS_DIR = "plugins";
    /**
     * Null until initialise, so start and stop depend on initialise having run first.
     */
    private PluginManager pluginManager;
    private DeploymentService deploymentService;
    private PluginClassLoaderManager pluginClassLoaderManager;
    private List<MuleCoreExtension> coreExtensions;

    @Override
    public void dispose()
    {
        // Lets dispose run safely even if initialise never created the manager.
        if (pluginManager != null)
        {
            pluginManager.dispose();
        }
    }

    @Override
    public void initialise() throws InitialisationException
    {
        this.pluginManager = createDefaultPluginManager();
        pluginManager.initialise();
    }

    private PluginProcessor createDefaultPluginProcessor()
    {
        CompositePluginProcessor compositePluginProcessor = new CompositePluginProcessor();
        // Without a deployment service the composite stays empty, so none of the three processors
        // is added, including the core-extensions one.
        if (deploymentService != null)
        {
            compositePluginProcessor.addProcessor(new DeploymentListenerProviderProcessor(deploymentService));
            compositePluginProcessor.addProcessor(new DeploymentServiceAwareProcessor(deploymentService));
            compositePluginProcessor.addProcessor(new CoreExtensionsAwareProcessor(coreExtensions));
        }
        return compositePluginProcessor;
    }

    private PluginManager createDefaultPluginManager()
    {
        File pluginsFolder = getPluginsFolder();

        // Only the last path element is created; if its parent is missing, mkdir fails and the
        // discoverer later throws IllegalArgumentException.
        if (!pluginsFolder.exists())
        {
            pluginsFolder.mkdir();
        }

        PluginDiscoverer pluginDiscoverer = new FileSystemPluginDiscoverer(pluginsFolder);
        PluginFactory pluginFactory = createDefaultPluginFactory();
        MulePluginManagerFactory pluginManagerFactory = new MulePluginManagerFactory(pluginDiscoverer, pluginFactory);
        // Registering this object makes the factory call onPluginRegistered for plugins it
        // registers.
        pluginManagerFactory.addPluginRegistrationListener(this);

        PluginProcessor pluginProcessor = createDefaultPluginProcessor();
        pluginManagerFactory.setPluginProcessor(pluginProcessor);

        return pluginManagerFactory.create();
    }

    private File getPluginsFolder()
    {
        String property = System.getProperty(PLUGINS_DIR_PROPERTY);

        // For example, with mule.plugins.dir unset and mule.home set to /opt/mule, the folder is
        // /opt/mule/plugins.
        if (StringUtils.isEmpty(property))
        {
            // If mule.home is also unset, File treats the null parent as absent and this resolves
            // to plugins relative to the working directory.
            return new File(System.getProperty("mule.home"), DEFAULT_PLUGINS_DIR);
        }
        else
        {
            return new File(property);
        }
    }

    private PluginFactory createDefaultPluginFactory()
    {
        // Each plugin is built from a file-system class loader factory, a property discoverer
        // factory and a configurer factory.
        return new MulePluginFactory(new FileSystemPluginClassLoaderFactory(), new MulePluginPropertyDiscovererFactory(), new MulePluginConfigurerFactory());
    }

    @Override
    public String getName()
    {
        return "Mule Plugin Core Extension";
    }

    @Override
    public void start() throws MuleException
    {
        pluginManager.start();
    }

    @Override
    public void stop() throws MuleException
    {
        pluginManager.stop();
    }


    @Override
    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Override
    public void setPluginClassLoaderManager(PluginClassLoaderManager pluginClassLoaderManager)
    {
        this.pluginClassLoaderManager = pluginClassLoaderManager;
    }

    @Override
    public void onPluginRegistered(ManagedMulePlugin plugin)
    {
        // The loader that defined the plugin instance's class is the one wrapped and exposed to
        // Mule.
        ClassLoader pluginClassLoader = plugin.getPlugin().getClass().getClassLoader();

        PluginClassLoaderFilter filter = new PluginClassLoaderFilter(plugin.getDescriptor());
        FilteringPluginClassLoader filteringPluginClassLoader = new FilteringPluginClassLoader(plugin.getName(), pluginClassLoader, filter);
        // Requires setPluginClassLoaderManager to have been called before any plugin is
        // registered.
        pluginClassLoaderManager.addPluginClassLoader(filteringPluginClassLoader);
    }

    @Override
    public void setCoreExtensions(List<MuleCoreExtension> coreExtensions)
    {
        this.coreExtensions = coreExtensions;
    }
}
