// Stand-in for the runtime host's container: finds the core extensions registered through
// META-INF/services/org.mule.runtime.container.api.MuleCoreExtension, initialises and starts them, and
// stops and disposes them (in reverse order) on shutdown, going on past one that fails. Before that it starts the services
// registered through META-INF/services/org.mule.runtime.api.service.ServiceProvider (each provider injected with the
// container services and the services before it). Before initialising the core extensions it hands each the container
// class loader and injects (@Inject fields and setters, by assignable type) the container services: the deployment
// service, the artifact class loader manager, the list of core extensions, the class loader repository, the server lock
// factory, the scheduler, repository and tooling services and the registered services; it hands each setter marked
// @MuleCoreExtensionDependency the core extension it names; a core extension that is a deployment listener (or an
// artifact deployment listener, for applications) is told of the deployments. After starting them it deploys the
// applications of $MULE_BASE/apps, then tells the startup listeners.
package org.mule.runtime.module.boot.internal;

import java.io.File;
import java.net.URL;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.container.api.MuleCoreExtensionDependency;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ParentFirstLookupStrategy;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.runtime.module.artifact.internal.classloader.DefaultArtifactClassLoaderManager;
import org.mule.runtime.core.internal.scheduler.SimpleSchedulerService;
import org.mule.runtime.module.deployment.api.ArtifactDeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.internal.MuleDeploymentService;
import org.mule.runtime.module.launcher.coreextension.ContainerInjectorBuilder;
import org.mule.runtime.core.internal.lock.ServerLockFactory;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.runtime.module.repository.internal.DefaultRepositoryService;
import org.mule.runtime.module.tooling.api.ToolingService;
import org.mule.runtime.module.tooling.internal.DefaultToolingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleContainer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleContainer.class);

  private final File muleHome;
  private final File muleBase;
  private final List<MuleCoreExtension> coreExtensions = new ArrayList<>();
  private final List<MuleCoreExtension> givenCoreExtensions;
  private final MuleDeploymentService deploymentService = new MuleDeploymentService();
  private final List<Service> services = new ArrayList<>();
  // The container's own services, handed to the service providers and the core extensions.
  private final Map<Class<?>, Object> containerServices =
      Map.of(ClassLoaderRepository.class, new DefaultClassLoaderManager(), ServerLockFactory.class, new ServerLockFactory(),
             SchedulerService.class, new SimpleSchedulerService(), ToolingService.class, new DefaultToolingService());

  public MuleContainer(File muleHome, File muleBase) {
    this(muleHome, muleBase, null);
  }

  /**
   * With given core extensions instead of the registered ones (the test kit's fake server).
   */
  public MuleContainer(File muleHome, File muleBase, List<MuleCoreExtension> coreExtensions) {
    this.muleHome = muleHome;
    this.muleBase = muleBase;
    this.givenCoreExtensions = coreExtensions;
  }

  public void start() throws Exception {
    if (givenCoreExtensions != null) {
      coreExtensions.addAll(givenCoreExtensions);
    } else {
      for (MuleCoreExtension coreExtension : ServiceLoader.load(MuleCoreExtension.class)) {
        coreExtensions.add(coreExtension);
      }
    }
    ArtifactClassLoader containerClassLoader =
        new MuleArtifactClassLoader("container", new ArtifactDescriptor("container"), new URL[0],
                                    MuleContainer.class.getClassLoader(), className -> ParentFirstLookupStrategy.PARENT_FIRST);
    ContainerInjector containerInjector = new ContainerInjector().withCoreExtensions(coreExtensions)
        .withDeploymentService(deploymentService)
        .withArtifactClassLoaderManager(new DefaultArtifactClassLoaderManager())
        .withRepositoryService(new DefaultRepositoryService());
    containerServices.forEach((type, service) -> containerInjector.withService(type.getName(), service));
    for (ServiceProvider provider : ServiceLoader.load(ServiceProvider.class)) {
      containerInjector.build().inject(provider);
      ServiceDefinition definition = provider.getServiceDefinition();
      if (definition.getService() instanceof Startable) {
        ((Startable) definition.getService()).start();
      }
      services.add(definition.getService());
      containerInjector.withService(definition.getServiceClass().getName(), definition.getService());
    }
    Injector injector = containerInjector.build();
    for (MuleCoreExtension coreExtension : coreExtensions) {
      coreExtension.setContainerClassLoader(containerClassLoader);
      injector.inject(coreExtension);
    }
    for (MuleCoreExtension coreExtension : coreExtensions) {
      injectDependencies(coreExtension);
      if (coreExtension instanceof DeploymentListener) {
        deploymentService.addDeploymentListener((DeploymentListener) coreExtension);
      } else if (coreExtension instanceof ArtifactDeploymentListener) {
        deploymentService.addDeploymentListener(applicationListener((ArtifactDeploymentListener) coreExtension));
      }
    }
    for (MuleCoreExtension coreExtension : coreExtensions) {
      coreExtension.initialise();
    }
    for (MuleCoreExtension coreExtension : coreExtensions) {
      LOGGER.info("Starting core extension '{}'", coreExtension.getName());
      coreExtension.start();
    }
    LOGGER.info("Mule container started (home {}, base {}), core extensions: {}", muleHome, muleBase,
                coreExtensions.stream().map(MuleCoreExtension::getName).toList());
    deploymentService.deployApplications(new File(muleBase == null ? muleHome : muleBase, "apps"));
    deploymentService.notifyStartupListeners();
  }

  /**
   * Hands each setter annotated with {@link MuleCoreExtensionDependency} the first other core extension of its
   * parameter's type.
   */
  private void injectDependencies(MuleCoreExtension coreExtension) throws Exception {
    for (Method method : coreExtension.getClass().getMethods()) {
      if (method.isAnnotationPresent(MuleCoreExtensionDependency.class) && method.getParameterCount() == 1) {
        for (MuleCoreExtension dependency : coreExtensions) {
          if (dependency != coreExtension && method.getParameterTypes()[0].isInstance(dependency)) {
            method.invoke(coreExtension, dependency);
            break;
          }
        }
      }
    }
  }

  /**
   * Tells an artifact deployment listener of the applications' deployment steps.
   */
  private static DeploymentListener applicationListener(ArtifactDeploymentListener listener) {
    return new DeploymentListener() {

      @Override
      public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
        listener.onArtifactCreated(ArtifactType.APP, artifactName, customizationService);
      }

      @Override
      public void onArtifactInitialised(String artifactName, Registry registry) {
        listener.onArtifactInitialised(ArtifactType.APP, artifactName, registry);
      }

      @Override
      public void onUndeploymentSuccess(String artifactName) {
        listener.onUndeploymentSuccess(ArtifactType.APP, artifactName);
      }
    };
  }

  public synchronized void stop() {
    deploymentService.stop();
    for (int i = coreExtensions.size() - 1; i >= 0; i--) {
      try {
        coreExtensions.get(i).stop();
      } catch (Exception e) {
        LOGGER.warn("Error stopping core extension '{}'", coreExtensions.get(i).getName(), e);
      }
    }
    for (int i = coreExtensions.size() - 1; i >= 0; i--) {
      try {
        coreExtensions.get(i).dispose();
      } catch (Throwable e) {
        LOGGER.warn("Error disposing core extension '{}'", coreExtensions.get(i).getName(), e);
      }
    }
    coreExtensions.clear();
    for (int i = services.size() - 1; i >= 0; i--) {
      if (services.get(i) instanceof Stoppable) {
        try {
          ((Stoppable) services.get(i)).stop();
        } catch (Exception e) {
          LOGGER.warn("Error stopping service '{}'", services.get(i).getName(), e);
        }
      }
    }
    services.clear();
    LOGGER.info("Mule container stopped");
  }

  public List<MuleCoreExtension> getCoreExtensions() {
    return coreExtensions;
  }

  public MuleDeploymentService getDeploymentService() {
    return deploymentService;
  }

  private static class ContainerInjector extends ContainerInjectorBuilder<ContainerInjector> {

    ContainerInjector withService(String name, Object service) {
      registerObject(name, service);
      return this;
    }

    @Override
    protected ContainerInjector getThis() {
      return this;
    }
  }
}
