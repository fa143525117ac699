// Stand-in for the container injector builder of the host launcher.
package org.mule.runtime.module.launcher.coreextension;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.event.EventContextService;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderManager;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.repository.api.RepositoryService;

/**
 * Collects the container's services by name and builds an injector that fills an object's {@code @Inject} fields and
 * setters from them, as {@link SimpleRegistry#inject} does.
 */
public abstract class ContainerInjectorBuilder<T extends ContainerInjectorBuilder> {

  private final Map<String, Object> objectsByName = new LinkedHashMap<>();

  protected abstract T getThis();

  protected void registerObject(String name, Object object) {
    objectsByName.put(name, object);
  }

  public T withDeploymentService(DeploymentService deploymentService) {
    registerObject(DeploymentService.class.getName(), deploymentService);
    return getThis();
  }

  public T withRepositoryService(RepositoryService repositoryService) {
    registerObject(RepositoryService.class.getName(), repositoryService);
    return getThis();
  }

  public T withServiceRepository(ServiceRepository serviceRepository) {
    registerObject(ServiceRepository.class.getName(), serviceRepository);
    return getThis();
  }

  public T withCoreExtensions(List<MuleCoreExtension> coreExtensions) {
    registerObject("_coreExtensions", coreExtensions);
    return getThis();
  }

  public T withArtifactClassLoaderManager(ArtifactClassLoaderManager artifactClassLoaderManager) {
    registerObject(ArtifactClassLoaderManager.class.getName(), artifactClassLoaderManager);
    return getThis();
  }

  public T withEventContextService(EventContextService eventContextService) {
    registerObject(EventContextService.class.getName(), eventContextService);
    return getThis();
  }

  public Injector build() {
    SimpleRegistry registry = new SimpleRegistry();
    objectsByName.forEach(registry::registerObject);
    return new Injector() {

      @Override
      public <O> O inject(O object) throws MuleException {
        try {
          return registry.inject(object);
        } catch (IllegalStateException e) {
          throw new DefaultMuleException(e.getMessage(), e.getCause());
        }
      }
    };
  }
}
