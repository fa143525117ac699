// Stand-in for the runtime host's class loader repository: class loaders registered by id.
package org.mule.runtime.module.deployment.impl.internal.artifact;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

public class DefaultClassLoaderManager implements ClassLoaderRepository {

  private final Map<String, ClassLoader> classLoaders = new ConcurrentHashMap<>();

  public void register(String classLoaderId, ClassLoader classLoader) {
    classLoaders.put(classLoaderId, classLoader);
  }

  @Override
  public Optional<ClassLoader> find(String classLoaderId) {
    return Optional.ofNullable(classLoaders.get(classLoaderId));
  }

  @Override
  public Optional<String> getId(ClassLoader classLoader) {
    return classLoaders.entrySet().stream().filter(e -> e.getValue() == classLoader).map(Map.Entry::getKey).findFirst();
  }
}
