// Stand-in for the host test kit's Maven helper: resolves an artifact from the local repository
// (system property maven.repo.local, else ~/.m2/repository); it installs nothing.
package org.mule.test.infrastructure.maven;

import java.io.File;

import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

public final class MavenTestUtils {

  private MavenTestUtils() {}

  public static File installMavenArtifact(String artifactProjectName, BundleDescriptor descriptor) {
    File repository = new File(System.getProperty("maven.repo.local",
                                                  System.getProperty("user.home") + "/.m2/repository"));
    String fileName = descriptor.getArtifactId() + "-" + descriptor.getVersion()
        + (descriptor.getClassifier() == null ? "" : "-" + descriptor.getClassifier()) + ".jar";
    File artifact = new File(repository, descriptor.getGroupId().replace('.', '/') + "/" + descriptor.getArtifactId() + "/"
        + descriptor.getVersion() + "/" + fileName);
    if (!artifact.isFile()) {
      throw new IllegalStateException("Artifact of project '" + artifactProjectName + "' is not in the local repository: "
          + artifact);
    }
    return artifact;
  }
}
