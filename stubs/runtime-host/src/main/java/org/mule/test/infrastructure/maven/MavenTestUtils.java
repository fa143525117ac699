// Stand-in for the host test kit's Maven helper: resolves an artifact from the local repository
// (system property maven.repo.local, else ~/.m2/repository); it installs nothing, so the build
// properties a caller passes are not used.
package org.mule.test.infrastructure.maven;

import java.io.File;
import java.util.Properties;

import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

public final class MavenTestUtils {

  private MavenTestUtils() {}

  public static File getMavenLocalRepository() {
    return new File(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"));
  }

  public static File installMavenArtifact(String artifactProjectName, BundleDescriptor descriptor, Properties properties) {
    return installMavenArtifact(artifactProjectName, descriptor);
  }

  public static File installMavenArtifact(String artifactProjectName, BundleDescriptor descriptor) {
    String fileName = descriptor.getArtifactId() + "-" + descriptor.getVersion()
        + descriptor.getClassifier().map(classifier -> "-" + classifier).orElse("") + ".jar";
    File artifact = new File(getMavenLocalRepository(), descriptor.getGroupId().replace('.', '/') + "/"
        + descriptor.getArtifactId() + "/" + descriptor.getVersion() + "/" + fileName);
    if (!artifact.isFile()) {
      throw new IllegalStateException("Artifact of project '" + artifactProjectName + "' is not in the local repository: "
          + artifact);
    }
    return artifact;
  }
}
