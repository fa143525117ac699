// Stand-in for the runtime host's container: finds the core extensions registered through
// META-INF/services/org.mule.runtime.container.api.MuleCoreExtension, initialises and starts them, and
// stops and disposes them (in reverse order) on shutdown. Before initialising them it hands each the container class
// loader and injects (@Inject setters) the container services: the deployment service, the artifact class loader
// manager and the list of core extensions, and hands each setter marked @MuleCoreExtensionDependency the core extension it
// names; a core extension that is a deployment listener is told of the deployments. After starting them it deploys the applications of $MULE_HOME/apps, then tells the startup listeners.
package org.mule.runtime.module.boot.internal;

import java.io.File;
import java.net.URL;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.container.api.MuleCoreExtensionDependency;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ParentFirstLookupStrategy;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.runtime.module.artifact.internal.classloader.DefaultArtifactClassLoaderManager;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.internal.MuleDeploymentService;
import org.mule.runtime.module.launcher.coreextension.ContainerInjectorBuilder;
import org.mule.runtime.core.internal.lock.ServerLockFactory;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleContainer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleContainer.class);

  private final File muleHome;
  private final File muleBase;
  private final List<MuleCoreExtension> coreExtensions = new ArrayList<>();
  private final List<MuleCoreExtension> givenCoreExtensions;
  private final MuleDeploymentService deploymentService = new MuleDeploymentService();
  // The container services handed to the core extensions through their @Inject setters.
  private final Map<Class<?>, Object> containerServices =
      Map.of(ClassLoaderRepository.class, new DefaultClassLoaderManager(), ServerLockFactory.class, new ServerLockFactory());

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

  public synchronized void start() throws Exception {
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
    Injector injector = new ContainerInjector().withCoreExtensions(coreExtensions)
        .withDeploymentService(deploymentService)
        .withArtifactClassLoaderManager(new DefaultArtifactClassLoaderManager())
        .build();
    for (MuleCoreExtension coreExtension : coreExtensions) {
      coreExtension.setContainerClassLoader(containerClassLoader);
      injector.inject(coreExtension);
    }
    for (MuleCoreExtension coreExtension : coreExtensions) {
      injectDependencies(coreExtension);
      if (coreExtension instanceof DeploymentListener) {
        deploymentService.addDeploymentListener((DeploymentListener) coreExtension);
      }
    }
    for (MuleCoreExtension coreExtension : coreExtensions) {
      inject(coreExtension);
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
      coreExtensions.get(i).dispose();
    }
    coreExtensions.clear();
    LOGGER.info("Mule container stopped");
  }

  private void inject(MuleCoreExtension coreExtension) throws Exception {
    for (Method method : coreExtension.getClass().getMethods()) {
      boolean injectable = false;
      for (Annotation annotation : method.getAnnotations()) {
        injectable |= annotation.annotationType().getSimpleName().equals("Inject");
      }
      if (injectable && method.getParameterCount() == 1 && containerServices.containsKey(method.getParameterTypes()[0])) {
        method.invoke(coreExtension, containerServices.get(method.getParameterTypes()[0]));
      }
    }
  }

  public List<MuleCoreExtension> getCoreExtensions() {
    return coreExtensions;
  }

  public MuleDeploymentService getDeploymentService() {
    return deploymentService;
  }

  private static class ContainerInjector extends ContainerInjectorBuilder<ContainerInjector> {

    @Override
    protected ContainerInjector getThis() {
      return this;
    }
  }
}
