package com.garletia.mule.distributions.server.util;

import java.io.File;
import java.util.Properties;

import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.test.infrastructure.maven.MavenTestUtils;

/**
 * Packages a test project with a given version of the packager (the mule-maven-plugin) and installs it in the
 * local repository.
 */
public final class PackagerUtils {

  /** The packager version the runtime is built with (system property mule.maven.plugin.version). */
  public static final String ACTUAL_PACKAGER_VERSION = System.getProperty("mule.maven.plugin.version");

  /** The packager of the older line, whose lightweight packages the runtime still deploys. */
  public static final String OLD_PACKAGER_VERSION = "3.2.2";

  private PackagerUtils() {}

  /**
   * The version and the lightweight flag reach the project's build only as Maven properties, so
   * the project's pom must read mule.maven.plugin.version and lightweightPackage.
   */
  public static File packageWithPackager(String projectName, BundleDescriptor descriptor, boolean lightweightPackage,
                                         String packagerVersion) {
    Properties properties = new Properties();
    // A null packagerVersion, as when the mule.maven.plugin.version system property is unset,
    // makes Properties.setProperty throw NullPointerException.
    properties.setProperty("mule.maven.plugin.version", packagerVersion);
    // Passed as the text "true" or "false".
    properties.setProperty("lightweightPackage", String.valueOf(lightweightPackage));
    return MavenTestUtils.installMavenArtifact(projectName, descriptor, properties);
  }

  public static File packageWithOldPackager(String projectName, BundleDescriptor descriptor, boolean lightweightPackage) {
    return packageWithPackager(projectName, descriptor, lightweightPackage, OLD_PACKAGER_VERSION);
  }
}
