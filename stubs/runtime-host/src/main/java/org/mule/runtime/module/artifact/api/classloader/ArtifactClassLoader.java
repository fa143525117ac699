// Stand-in for the runtime host's artifact class loader handle.
package org.mule.runtime.module.artifact.api.classloader;

public interface ArtifactClassLoader {

  ClassLoader getClassLoader();
}
