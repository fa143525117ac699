// Stand-in for the host test kit jar artifact builder.
package org.mule.runtime.module.deployment.impl.internal.builder;

import java.nio.file.Path;

/**
 * A jar artifact that is already built: the given file.
 */
public class JarFileBuilder {

  private final String id;
  private final Path jarFile;

  public JarFileBuilder(String id, Path jarFile) {
    this.id = id;
    this.jarFile = jarFile;
  }

  public JarFileBuilder(String id, java.io.File jarFile) {
    this(id, jarFile.toPath());
  }

  public String getId() {
    return id;
  }

  public Path getArtifactFile() {
    return jarFile;
  }
}
