// Stand-in for the container injector builder of the host launcher.
package org.mule.runtime.module.launcher.coreextension;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.event.EventContextService;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderManager;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.repository.api.RepositoryService;

/**
 * Collects the container's services by name and builds an injector that calls each public single-argument method
 * annotated with {@code @Inject} (jakarta or javax) with the registered object whose type fits the parameter, and sets
 * each field so annotated likewise.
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
    Map<String, Object> objects = new LinkedHashMap<>(objectsByName);
    return new Injector() {

      @Override
      public <O> O inject(O object) throws org.mule.runtime.api.exception.MuleException {
        for (Class<?> declaring = object.getClass(); declaring != null && declaring != Object.class;
             declaring = declaring.getSuperclass()) {
          for (java.lang.reflect.Field field : declaring.getDeclaredFields()) {
            if (!isInject(field.getAnnotations())) {
              continue;
            }
            for (Object value : objects.values()) {
              if (value != null && field.getType().isInstance(value)) {
                try {
                  field.setAccessible(true);
                  field.set(object, value);
                } catch (ReflectiveOperationException e) {
                  throw new DefaultMuleException("Cannot inject " + field, e);
                }
                break;
              }
            }
          }
        }
        for (Method method : object.getClass().getMethods()) {
          if (method.getParameterCount() != 1 || !isInject(method.getAnnotations())) {
            continue;
          }
          Class<?> type = method.getParameterTypes()[0];
          for (Object value : objects.values()) {
            if (value != null && type.isInstance(value)) {
              try {
                method.invoke(object, value);
              } catch (ReflectiveOperationException e) {
                throw new DefaultMuleException("Cannot inject " + method, e);
              }
              break;
            }
          }
        }
        return object;
      }
    };
  }

  private static boolean isInject(java.lang.annotation.Annotation[] annotations) {
    for (java.lang.annotation.Annotation annotation : annotations) {
      String name = annotation.annotationType().getName();
      if (name.equals("jakarta.inject.Inject") || name.equals("javax.inject.Inject")) {
        return true;
      }
    }
    return false;
  }
}
