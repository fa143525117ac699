/*
 * Builds local Maven repository directory paths and file names from a BundleDescriptor, following
 * the groupId-as-folders/artifactId/version layout. Every name goes through getVersion, which
 * prefers the base version for snapshots, so paths use the "-SNAPSHOT" form.
 */
package com.garletia.mule.framework.maven.utils;

import java.io.File;

import org.apache.maven.artifact.Artifact;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

public class MavenRepositoryUtils {

  private static final String POM_EXTENSION = ".pom";

  private MavenRepositoryUtils() {}

  /**
   * Example: group org.foo, artifact bar, version 1.0 gives repositoryDirectory/org/foo/bar/1.0/
   * with separators for the current platform.
   */
  public static File getFormattedMavenDirectory(File repositoryDirectory, BundleDescriptor bundleDescriptor) {
    String artifactLocation = bundleDescriptor.getGroupId().replace('.', File.separatorChar) + File.separatorChar + bundleDescriptor.getArtifactId()
        + File.separatorChar + getVersion(bundleDescriptor) + File.separatorChar;
    return new File(repositoryDirectory, artifactLocation);
  }

  /**
   * Example: artifact bar, version 1.0, classifier tests, type jar gives bar-1.0-tests.jar; with
   * no classifier it gives bar-1.0.jar.
   */
  public static String getFormattedArtifactFileName(BundleDescriptor bundleDescriptor) {
    final String versionString = "-" + getVersion(bundleDescriptor);
    final String classifierString = bundleDescriptor.getClassifier().map(classifier -> "-" + classifier).orElse("");

    String destFileName = bundleDescriptor.getArtifactId() + versionString + classifierString;
    String extension = bundleDescriptor.getType();
    return destFileName + "." + extension;
  }

  public static String getArtifactPomFilename(BundleDescriptor bundleDescriptor) {
    return bundleDescriptor.getArtifactId() + "-" + getVersion(bundleDescriptor) + POM_EXTENSION;
  }

  /**
   * A base version containing "SNAPSHOT", such as 1.0-SNAPSHOT, is returned as is; otherwise the
   * plain version is returned.
   */
  public static String getVersion(BundleDescriptor bundleDescriptor) {
    if (bundleDescriptor.getBaseVersion().contains("SNAPSHOT")) {
      return bundleDescriptor.getBaseVersion();
    }
    return bundleDescriptor.getVersion();
  }

  /**
   * Applies the same SNAPSHOT rule to a Maven Artifact.
   */
  public static String getVersion(Artifact artifact) {
    if (artifact.getBaseVersion().contains("SNAPSHOT")) {
      return artifact.getBaseVersion();
    }
    return artifact.getVersion();
  }

}
