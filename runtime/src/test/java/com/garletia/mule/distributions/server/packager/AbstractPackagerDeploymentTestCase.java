/*
 * Shared base for tests that deploy applications built with the Mule packager. When the class
 * loads, its static initializers install a fixed set of test jars and mule-plugin artifacts into
 * the Maven repository. Java runs static initializers in textual order, so every plain dependency
 * is installed before any plugin. Subclasses build and deploy applications that refer to these
 * artifacts by the protected application names. Each subclass decides through
 * shouldPackageLightweight whether applications use the light-package classifier. The packager
 * version is fixed per instance through the constructor.
 */
package com.garletia.mule.distributions.server.packager;

import com.garletia.mule.distributions.server.AbstractEeAppControl;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.test.infrastructure.maven.MavenTestUtils;

public abstract class AbstractPackagerDeploymentTestCase extends AbstractEeAppControl {

  // GROUP IDS

  protected static final String APPLICATION_GROUP_ID = "org.mule.test.application";
  /**
   * Group for plain jars; 305 holds the group for the plugins built on them.
   */
  private static final String DEPENDENCY_GROUP_ID = "org.mule.test.dependency";
  private static final String PLUGIN_GROUP_ID = "org.mule.test.plugin";

  // ARTIFACT IDS

  private static final String DEPENDENCY_A_ID = "dependency-a";
  private static final String DEPENDENCY_B_ID = "dependency-b";
  private static final String DEPENDENCY_C_ID = "dependency-c";

  // JARS
  // jar A:1.0
  private static final String DEPENDENCY_A1 = DEPENDENCY_A_ID + "1";
  private static final BundleDescriptor dependencyA1Descriptor =
      new BundleDescriptor.Builder().setGroupId(DEPENDENCY_GROUP_ID).setArtifactId(DEPENDENCY_A_ID)
          .setVersion("1.0.0").build();
  /**
   * Runs at class load. Any failure to install aborts class initialization, and with it every test
   * in subclasses.
   */
  private static final File dependencyA1Artifact =
      installDependency(DEPENDENCY_A1, dependencyA1Descriptor);
  // jar A:1.1
  private static final String DEPENDENCY_A11 = DEPENDENCY_A_ID + "11";
  private static final BundleDescriptor dependencyA11Descriptor =
      new BundleDescriptor.Builder().setGroupId(DEPENDENCY_GROUP_ID).setArtifactId(DEPENDENCY_A_ID)
          .setVersion("1.1.0").build();
  private static final File dependencyA11Artifact =
      installDependency(DEPENDENCY_A11, dependencyA11Descriptor);
  // jar A:2.0
  private static final String DEPENDENCY_A2 = DEPENDENCY_A_ID + "2";
  private static final BundleDescriptor dependencyA2Descriptor =
      new BundleDescriptor.Builder().setGroupId(DEPENDENCY_GROUP_ID).setArtifactId(DEPENDENCY_A_ID)
          .setVersion("2.0.0").build();
  private static final File dependencyA2Artifact =
      installDependency(DEPENDENCY_A2, dependencyA2Descriptor);
  // jar B:1.0
  private static final String DEPENDENCY_B1 = DEPENDENCY_B_ID + "-with-a11";
  private static final BundleDescriptor dependencyB1Descriptor =
      new BundleDescriptor.Builder().setGroupId(DEPENDENCY_GROUP_ID).setArtifactId(DEPENDENCY_B_ID)
          .setVersion("1.0.0").build();
  private static final File dependencyB1Artifact =
      installDependency(DEPENDENCY_B1, dependencyB1Descriptor);
  // jar B:2.0
  private static final String DEPENDENCY_B2 = DEPENDENCY_B_ID + "-with-a2";
  private static final BundleDescriptor dependencyB2Descriptor =
      new BundleDescriptor.Builder().setGroupId(DEPENDENCY_GROUP_ID).setArtifactId(DEPENDENCY_B_ID)
          .setVersion("2.0.0").build();
  private static final File dependencyB2Artifact =
      installDependency(DEPENDENCY_B2, dependencyB2Descriptor);
  // jar C:1.0
  private static final String DEPENDENCY_C1 = DEPENDENCY_C_ID + "-with-a1";
  private static final BundleDescriptor dependencyC1Descriptor =
      new BundleDescriptor.Builder().setGroupId(DEPENDENCY_GROUP_ID).setArtifactId(DEPENDENCY_C_ID)
          .setVersion("1.0.0").build();
  private static final File dependencyC1Artifact =
      installDependency(DEPENDENCY_C1, dependencyC1Descriptor);

  // PLUGINS

  private static final String PLUGIN_A1_PROVIDED = "dependency-a1-provided";
  private static final BundleDescriptor pluginA1ProvidedDescriptor =
      new BundleDescriptor.Builder().setGroupId(PLUGIN_GROUP_ID).setArtifactId(PLUGIN_A1_PROVIDED)
          .setVersion("1.0.0").setClassifier("mule-plugin").build();
  /**
   * Each plugin is installed with allowIncompleteProjects set to true, passed as Maven properties.
   * They are built with the mule-plugin classifier, version 1.0.0.
   */
  private static final File pluginA1ProvidedArtifact =
      installPlugin(PLUGIN_A1_PROVIDED, pluginA1ProvidedDescriptor, Collections.singletonMap("allowIncompleteProjects", "true"));
  private static final String PLUGIN_B1_PROVIDED_A1_COMPILE =
      "dependency-b1-provided";
  private static final BundleDescriptor pluginB1ProvidedDescriptor =
      new BundleDescriptor.Builder().setGroupId(PLUGIN_GROUP_ID).setArtifactId(PLUGIN_B1_PROVIDED_A1_COMPILE)
          .setVersion("1.0.0").setClassifier("mule-plugin").build();
  private static final File pluginB1ProvidedArtifact =
      installPlugin(PLUGIN_B1_PROVIDED_A1_COMPILE, pluginB1ProvidedDescriptor,
                    Collections.singletonMap("allowIncompleteProjects", "true"));

  private static final String PLUGIN_B1_C1_PROVIDED = "dependencies-b1-c1-provided";
  private static final BundleDescriptor pluginB1C1ProvidedDescriptor =
      new BundleDescriptor.Builder().setGroupId(PLUGIN_GROUP_ID).setArtifactId(PLUGIN_B1_C1_PROVIDED)
          .setVersion("1.0.0").setClassifier("mule-plugin").build();
  private static final File pluginB1C1ProvidedArtifact =
      installPlugin(PLUGIN_B1_C1_PROVIDED, pluginB1C1ProvidedDescriptor,
                    Collections.singletonMap("allowIncompleteProjects", "true"));

  // APPLICATIONS
  protected static final String APP_WITH_PLUGIN_WITH_PROVIDED_A = "a1-as-dependency";
  protected static final String TRANSITIVE_CONFLICT = "transitive-conflict";
  protected static final String SAME_TRANSITIVE_ON_DEPENDENCIES = "same-transitive-on-dependencies";
  protected static final String SHARED_AND_ADDITIONAL_DEPENDENCY = "same-dependency-as-additional-and-shared";

  /**
   * Resolves the name under additional-plugin-dependencies/dependencies and installs it with the
   * given coordinates.
   */
  private static File installDependency(String name, BundleDescriptor descriptor) {
    return MavenTestUtils.installMavenArtifact("additional-plugin-dependencies/dependencies/" +
                                                   name,
                                               descriptor);
  }

  /**
   * Same as the three-argument form but without extra Maven properties.
   */
  private static File installPlugin(String name, BundleDescriptor descriptor) {
    return MavenTestUtils.installMavenArtifact("additional-plugin-dependencies/plugins/" + name,
                                               descriptor);
  }

  private static File installPlugin(String name, BundleDescriptor descriptor, Map<String, String> properties) {
    final Properties props = new Properties();
    // Copies each map entry into a Properties object, the form installMavenArtifact takes for
    // build properties.
    properties.entrySet().forEach(e -> props.put(e.getKey(), e.getValue()));
    return MavenTestUtils.installMavenArtifact("additional-plugin-dependencies/plugins/" + name, descriptor, props);
  }

  /**
   * Packager version used when subclasses build their applications.
   */
  protected final String packagerVersion;

  public AbstractPackagerDeploymentTestCase(String packagerVersion) {
    this.packagerVersion = packagerVersion;
  }

  /**
   * Returns mule-application-light-package when the subclass asks for lightweight packaging,
   * otherwise mule-application. The application descriptors in subclasses must use this classifier
   * to match what the packager produces.
   */
  protected final String getClassifierForApp() {
    if (shouldPackageLightweight()) {
      return addLightPackageSuffix("mule-application");
    } else {
      return "mule-application";
    }
  }

  /**
   * Appends -light-package; for example, mule-application becomes mule-application-light-package.
   */
  protected static String addLightPackageSuffix(String appName) {
    return appName + "-light-package";
  }

  /**
   * Chooses between the lightweight and the full application classifier.
   */
  protected abstract boolean shouldPackageLightweight();
}
