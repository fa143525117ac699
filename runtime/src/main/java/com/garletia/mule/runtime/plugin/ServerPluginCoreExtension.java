/*
 * Acts as a Mule container core extension that loads server plugins and drives their lifecycle.
 * The container injects services through the setters before calling initialise(). initialise()
 * registers those services in a container injector, then builds a plugin manager from a
 * file-system discoverer over the plugins folder, a plugin factory and a composite processor.
 * start(), stop() and dispose() pass through to that manager. setContainerClassLoader must be
 * called before initialise(), and initialise() before start(), or those calls throw.
 */
package com.garletia.mule.runtime.plugin;

import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;
import com.garletia.mule.runtime.plugin.classloader.ServerPluginClassLoaderFactory;
import com.garletia.mule.runtime.plugin.discoverer.FileSystemPluginDiscoverer;
import com.garletia.mule.runtime.plugin.discoverer.PluginDiscoverer;
import com.garletia.mule.runtime.plugin.factory.MulePluginConfigurerFactory;
import com.garletia.mule.runtime.plugin.factory.MulePluginFactory;
import com.garletia.mule.runtime.plugin.factory.MulePluginPropertyDiscovererFactory;
import com.garletia.mule.runtime.plugin.factory.PluginFactory;
import com.garletia.mule.runtime.plugin.management.internal.MuleContainerWrapperInstanceManager;
import com.garletia.mule.runtime.plugin.management.internal.MuleInstanceManagerAwareProcessor;
import com.garletia.mule.runtime.plugin.manager.MulePluginManagerFactory;
import com.garletia.mule.runtime.plugin.manager.PluginManager;
import com.garletia.mule.runtime.plugin.processor.CompositePluginProcessor;
import com.garletia.mule.runtime.plugin.processor.PluginProcessor;
import com.garletia.mule.runtime.plugin.processor.coreextension.CoreExtensionsAwareProcessor;
import com.garletia.mule.runtime.plugin.processor.deployment.DeploymentListenerProviderProcessor;
import com.garletia.mule.runtime.plugin.processor.deployment.DeploymentServiceAwareProcessor;
import com.garletia.mule.runtime.plugin.processor.deployment.RepositoryServiceAwareProcessor;
import com.garletia.mule.runtime.plugin.processor.tooling.ToolingServiceAwareProcessor;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.container.api.MuleFoldersUtil;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.event.EventContextService;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderManager;
import org.mule.runtime.module.artifact.api.classloader.TrackingArtifactClassLoaderFactory;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.launcher.coreextension.ContainerInjectorBuilder;
import org.mule.runtime.module.repository.api.RepositoryService;
import org.mule.runtime.module.tooling.api.ToolingService;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingService;

public class ServerPluginCoreExtension implements MuleCoreExtension
{

    /**
     * System property naming the plugins folder; when it is unset or an empty string, the folder
     * from MuleFoldersUtil.getServerPluginsFolderPath() is used instead.
     */
    public static final String PLUGINS_DIR_PROPERTY = "mule.plugins.dir";

    private PluginManager pluginManager;
    /**
     * Starts as a MuleContainerWrapperInstanceManager and is replaced only if
     * setMuleInstanceManager is called, so the instance-manager processor is added unless null is
     * injected.
     */
    private MuleInstanceManager muleInstanceManager = new MuleContainerWrapperInstanceManager();
    private DeploymentService deploymentService;
    private TroubleshootingService troubleshootingService;
    private List<MuleCoreExtension> coreExtensions;
    private ArtifactClassLoader containerClassLoader;
    private RepositoryService repositoryService;
    private ToolingService toolingService;
    private ArtifactClassLoaderManager artifactClassLoaderManager;
    private EventContextService eventContextService;
    private ServiceRepository serviceRepository;

    /**
     * Built in initialise() and handed to the plugin factory, so it must exist before
     * createDefaultPluginManager() runs.
     */
    private Injector containerInjector;

    @Override
    public void dispose()
    {
        // The manager is null if initialise() never ran or failed before assigning it, so disposal
        // is skipped in that case.
        if (pluginManager != null)
        {
            pluginManager.dispose();
        }
    }

    @Override
    public void initialise() throws InitialisationException
    {
        // The injector is created first because createDefaultPluginFactory() reads
        // containerInjector while the manager is being built; swapping these lines would give the
        // factory a null injector.
        containerInjector = createContainerInjector();
        pluginManager = createDefaultPluginManager();
        pluginManager.initialise();
    }

    /**
     * Builds the processor that the plugin manager receives, adding each service-specific
     * processor only when its service was injected. CoreExtensionsAwareProcessor is always added,
     * even when coreExtensions was never set and is null.
     */
    private PluginProcessor createDefaultPluginProcessor()
    {
        CompositePluginProcessor compositePluginProcessor = new CompositePluginProcessor();
        if (muleInstanceManager != null)
        {
            compositePluginProcessor.addProcessor(new MuleInstanceManagerAwareProcessor(muleInstanceManager));
        }

        if (deploymentService != null)
        {
            // A deployment service yields two processors sharing the same instance: one for
            // deployment listener providers and one for deployment-service awareness.
            compositePluginProcessor.addProcessor(new DeploymentListenerProviderProcessor(deploymentService));
            compositePluginProcessor.addProcessor(new DeploymentServiceAwareProcessor(deploymentService));
        }

        if (repositoryService != null)
        {
            compositePluginProcessor.addProcessor(new RepositoryServiceAwareProcessor(repositoryService));
        }

        if (toolingService != null)
        {
            compositePluginProcessor.addProcessor(new ToolingServiceAwareProcessor(toolingService));
        }

        compositePluginProcessor.addProcessor(new CoreExtensionsAwareProcessor(coreExtensions));

        return compositePluginProcessor;
    }

    /**
     * Registers every injected service, including ones that may be null, in a fresh injector that
     * the plugin factory receives.
     */
    private Injector createContainerInjector()
    {
        return new PluginContainerInjectorBuilder().withDeploymentService(deploymentService)
                .withTroubleshootingService(troubleshootingService)
                .withRepositoryService(repositoryService)
                .withServiceRepository(serviceRepository)
                .withCoreExtensions(coreExtensions)
                .withArtifactClassLoaderManager(artifactClassLoaderManager)
                .withEventContextService(eventContextService)
                .withToolingService(toolingService)
                .withMuleInstanceManager(muleInstanceManager)
                .build();
    }

    private PluginManager createDefaultPluginManager()
    {
        Path pluginsFolder = getPluginsFolder();
        // Files.createDirectory creates only the last path element, so a missing parent makes it
        // throw an IOException, which is rethrown as an IllegalArgumentException naming the
        // folder.
        if (!Files.exists(pluginsFolder))
        {
            try
            {
                Files.createDirectory(pluginsFolder);
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("Unable to create server-plugins folder: " + pluginsFolder);
            }
        }

        // The discoverer is bound to the same folder that was just checked or created.
        PluginDiscoverer pluginDiscoverer = new FileSystemPluginDiscoverer(pluginsFolder);
        PluginFactory pluginFactory = createDefaultPluginFactory();

        MulePluginManagerFactory pluginManagerFactory = new MulePluginManagerFactory(pluginDiscoverer, pluginFactory);

        PluginProcessor pluginProcessor = createDefaultPluginProcessor();
        // The processor is set on the factory before create() is called, so it is in place when
        // the manager is built.
        pluginManagerFactory.setPluginProcessor(pluginProcessor);

        return pluginManagerFactory.create();
    }

    private Path getPluginsFolder()
    {

        // For example, -Dmule.plugins.dir=/opt/plugins gives Path.of("/opt/plugins"), while a
        // relative value such as "plugins" is resolved later against the process working directory
        // by Files.exists and Files.createDirectory.
        String property = System.getProperty(PLUGINS_DIR_PROPERTY);
        if (StringUtils.isEmpty(property))
        {
            return MuleFoldersUtil.getServerPluginsFolderPath();
        }
        else
        {
            return Path.of(property);
        }
    }

    /**
     * Throws IllegalStateException when no container class loader was injected; this is the only
     * dependency whose presence is checked. Plugin class loaders come from
     * ServerPluginClassLoaderFactory, wrapped in a TrackingArtifactClassLoaderFactory tied to
     * artifactClassLoaderManager.
     */
    private PluginFactory createDefaultPluginFactory()
    {
        if (containerClassLoader == null)
        {
            throw new IllegalStateException("ContainerClassLoader was not properly initialized");
        }
        return new MulePluginFactory(
            new TrackingArtifactClassLoaderFactory<>(artifactClassLoaderManager, new ServerPluginClassLoaderFactory()),
            new MulePluginPropertyDiscovererFactory(),
            new MulePluginConfigurerFactory(),
            containerClassLoader, containerInjector);
    }

    @Override
    public String getName()
    {
        return "Mule Plugin Core Extension";
    }

    @Override
    public void start() throws MuleException
    {
        // There is no null check here, unlike stop() and dispose(), so calling start() before a
        // successful initialise() throws a NullPointerException.
        pluginManager.start();
    }

    @Override
    public void stop() throws MuleException
    {
        // Stopping is skipped when initialise() never assigned a manager.
        if (pluginManager != null)
        {
            pluginManager.stop();
        }
    }

    /**
     * The setters below are called by container injection before initialise(); a service left
     * unset stays null, and the processor that depends on it is skipped.
     */
    @Inject
    public void setMuleInstanceManager(MuleInstanceManager muleInstanceManager)
    {
        this.muleInstanceManager = muleInstanceManager;
    }

    @Inject
    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    @Inject
    public void setTroubleshootingService(TroubleshootingService troubleshootingService)
    {
        this.troubleshootingService = troubleshootingService;
    }

    @Inject
    public void setRepositoryService(RepositoryService repositoryService)
    {
        this.repositoryService = repositoryService;
    }


    /**
     * Returns null until initialise() has created the manager.
     */
    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Inject
    public void setCoreExtensions(List<MuleCoreExtension> coreExtensions)
    {
        this.coreExtensions = coreExtensions;
    }

    /**
     * Overrides the MuleCoreExtension setter; if this is never called, initialise() fails in
     * createDefaultPluginFactory().
     */
    @Override
    @Inject
    public void setContainerClassLoader(ArtifactClassLoader containerClassLoader)
    {
        this.containerClassLoader = containerClassLoader;
    }

    @Inject
    public void setEventContextService(EventContextService eventContextService)
    {
        this.eventContextService = eventContextService;
    }

    @Inject
    public void setToolingService(ToolingService toolingService)
    {
        this.toolingService = toolingService;
    }

    @Inject
    public void setServiceRepository(ServiceRepository serviceRepository)
    {
        this.serviceRepository = serviceRepository;
    }

    @Inject
    public void setArtifactClassLoaderManager(ArtifactClassLoaderManager artifactClassLoaderManager)
    {
        this.artifactClassLoaderManager = artifactClassLoaderManager;
    }


    /**
     * Non-static builder that adds registrations for the instance manager, tooling service and
     * troubleshooting service to those of ContainerInjectorBuilder. Each object is keyed by its
     * type's fully qualified class name.
     */
    private class PluginContainerInjectorBuilder extends ContainerInjectorBuilder<PluginContainerInjectorBuilder>
    {

        /**
         * Lets the base builder's fluent methods return this subtype, so the added with-methods
         * can be chained after them.
         */
        @Override
        protected PluginContainerInjectorBuilder getThis()
        {
            return this;
        }

        public PluginContainerInjectorBuilder withMuleInstanceManager(MuleInstanceManager muleInstanceManager)
        {
            registerObject(MuleInstanceManager.class.getName(), muleInstanceManager);
            return getThis();
        }

        public PluginContainerInjectorBuilder withToolingService(ToolingService toolingService)
        {
            registerObject(ToolingService.class.getName(), toolingService);
            return getThis();
        }

        /**
         * The declared return type is the base builder, so only ContainerInjectorBuilder methods
         * can be chained directly after this call, even though the returned object is this
         * subtype.
         */
        public ContainerInjectorBuilder<PluginContainerInjectorBuilder> withTroubleshootingService(TroubleshootingService troubleshootingService)
        {
            registerObject(TroubleshootingService.class.getName(), troubleshootingService);
            return getThis();
        }
    }
}
