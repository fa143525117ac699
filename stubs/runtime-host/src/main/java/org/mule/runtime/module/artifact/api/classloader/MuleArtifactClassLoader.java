// Stand-in for the runtime host's artifact class loader honouring a lookup policy.
package org.mule.runtime.module.artifact.api.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public class MuleArtifactClassLoader extends URLClassLoader implements ArtifactClassLoader {

  static {
    registerAsParallelCapable();
  }

  private final String artifactId;
  private final ArtifactDescriptor artifactDescriptor;
  private final ClassLoaderLookupPolicy lookupPolicy;

  public MuleArtifactClassLoader(String artifactId, ArtifactDescriptor artifactDescriptor, URL[] urls, ClassLoader parent,
                                 ClassLoaderLookupPolicy lookupPolicy) {
    super(artifactId, urls, parent);
    this.artifactId = artifactId;
    this.artifactDescriptor = artifactDescriptor;
    this.lookupPolicy = lookupPolicy;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> result = findLoadedClass(name);
      if (result == null) {
        for (ClassLoader classLoader : lookupPolicy.getClassLookupStrategy(name).getClassLoaders(this)) {
          try {
            result = classLoader == this ? findClass(name) : classLoader.loadClass(name);
            break;
          } catch (ClassNotFoundException e) {
            // try the next class loader
          }
        }
      }
      if (result == null) {
        throw new ClassNotFoundException(name);
      }
      if (resolve) {
        resolveClass(result);
      }
      return result;
    }
  }

  @Override
  public String getArtifactId() {
    return artifactId;
  }

  public ArtifactDescriptor getArtifactDescriptor() {
    return artifactDescriptor;
  }

  @Override
  public ClassLoader getClassLoader() {
    return this;
  }

  @Override
  public ClassLoaderLookupPolicy getClassLoaderLookupPolicy() {
    return lookupPolicy;
  }

  @Override
  public void dispose() {
    try {
      close();
    } catch (IOException e) {
      // nothing left to release
    }
  }
}
