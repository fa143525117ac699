// Stand-in for the runtime host's artifact class loader contract.
package org.mule.runtime.module.artifact.api.classloader;

public interface ArtifactClassLoader {

  ClassLoader getClassLoader();

  /** By default, the class loader's name. */
  default String getArtifactId() {
    return getClassLoader().getName();
  }

  /** By default, every class is looked up parent first. */
  default ClassLoaderLookupPolicy getClassLoaderLookupPolicy() {
    return className -> ParentFirstLookupStrategy.PARENT_FIRST;
  }

  default void dispose() {}
}
