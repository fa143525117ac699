/*
 * Defines deployment tests for applications whose plugins receive extra libraries declared by the
 * application. It stays abstract, so a concrete subclass fixes whether packaging is lightweight.
 * JUnit's Parameterized runner runs every test once for each packager version in parameters. Each
 * test builds application coordinates using the classifier from getClassifierForApp and packages
 * the matching source folder with PackagerUtils. It then deploys the result into the shared
 * container and asserts that it is deployed. After the last test, the class stops the container
 * and undeploys everything.
 */
package com.garletia.mule.distributions.server.packager;

import com.garletia.mule.distributions.server.util.PackagerUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Step;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

@RunWith(value = Parameterized.class)
public abstract class AdditionalPluginDependenciesTestCase extends AbstractPackagerDeploymentTestCase {

  @Parameterized.Parameters(name = "PackagerVersion: {0}")
  public static List<Object[]> parameters() {
    // A single row, so each concrete subclass runs every test once, against
    // ACTUAL_PACKAGER_VERSION.
    return Arrays.asList(new Object[][] {
        {PackagerUtils.ACTUAL_PACKAGER_VERSION}
    });
  }

  public AdditionalPluginDependenciesTestCase(String packagerVersion) {
    super(packagerVersion);
  }

  /**
   * Packages the folder under additional-plugin-dependencies/artifacts with the instance's
   * packager version. Lightweight packaging is applied when requested.
   */
  private File installArtifact(String name, BundleDescriptor descriptor, boolean lightweightPackage) {
    return PackagerUtils.packageWithPackager("additional-plugin-dependencies/artifacts/" +
                                                 name,
                                             descriptor, lightweightPackage, packagerVersion);
  }

  @AfterClass
  public static void after() {
    // The container is shared by all tests of the class, so it is stopped and cleared only once,
    // after the last one.
    getMule().stop();
    getMule().undeployAll();
  }

  @Test
  @Description("A plugin has a dependency as provided and is added from the app as additionalPluginDependency")
  public void noConflictAdditionalPluginDependencies() {
    BundleDescriptor appWithPluginWithProvidedADescriptor =
        new BundleDescriptor.Builder().setGroupId(APPLICATION_GROUP_ID).setArtifactId(APP_WITH_PLUGIN_WITH_PROVIDED_A)
            .setClassifier(getClassifierForApp()).setVersion("1.0.0").build();
    File appWithPluginWithProvidedAArtifact =
        installArtifact(APP_WITH_PLUGIN_WITH_PROVIDED_A, appWithPluginWithProvidedADescriptor, shouldPackageLightweight());

    // The descriptor's artifact file name is the name the deployment assertion waits for, so its
    // classifier must match the one used when packaging.
    testApp(appWithPluginWithProvidedAArtifact.getAbsolutePath(), appWithPluginWithProvidedADescriptor.getArtifactFileName());
  }

  @Test
  @Description("A plugin has a dependency as provided and is added from the app as additionalPluginDependency, but it introduces a version conflict with another dependency in the plugin")
  public void versionConflictWithTransitiveAdditionalPluginDependency() {
    BundleDescriptor transitiveConflictDescriptor =
        new BundleDescriptor.Builder().setGroupId(APPLICATION_GROUP_ID).setArtifactId(TRANSITIVE_CONFLICT)
            .setClassifier(getClassifierForApp()).setVersion("1.0.0").build();
    File transitiveConflictArtifact =
        installArtifact(TRANSITIVE_CONFLICT, transitiveConflictDescriptor, shouldPackageLightweight());

    // Passing here means the conflicting versions did not stop the application from deploying.
    testApp(transitiveConflictArtifact.getAbsolutePath(), transitiveConflictDescriptor.getArtifactFileName());
  }

  @Test
  @Description("A plugin has 2 dependencies as provided. Both are added as additionalPluginDependencies by an app but they have different versions of the same transitive dependency. Nearest path resolution is used")
  public void versionConflictWithTransitiveDependencyOfAdditionalPluginDependencies() {
    BundleDescriptor sameTransitivesOnDependenciesDescriptor = new BundleDescriptor.Builder()
        .setGroupId(APPLICATION_GROUP_ID).setArtifactId(SAME_TRANSITIVE_ON_DEPENDENCIES)
        .setClassifier(getClassifierForApp()).setVersion("1.0.0").build();
    File sameTransitivesOnDependenciesArtifact =
        installArtifact(SAME_TRANSITIVE_ON_DEPENDENCIES, sameTransitivesOnDependenciesDescriptor, shouldPackageLightweight());

    // Nearest-path resolution decides which transitive version is packaged, and deployment
    // succeeds only if the plugin's checks accept it.
    testApp(sameTransitivesOnDependenciesArtifact.getAbsolutePath(),
            sameTransitivesOnDependenciesDescriptor.getArtifactFileName());
  }

  @Test
  @Description("A dependency is added to a plugin via the sharedLibrary and additionalPluginDependency mechanism. The additional one should be used because is internal to the plugin. It should be found first in the classloading hierarchy")
  public void additionalLibraryIsOverShared() {
    BundleDescriptor sameDependencyAsAdditionalAndSharedDescriptor = new BundleDescriptor.Builder()
        .setGroupId(APPLICATION_GROUP_ID).setArtifactId(SHARED_AND_ADDITIONAL_DEPENDENCY)
        .setClassifier(getClassifierForApp()).setVersion("1.0.0").build();
    File sameDependencyAsAdditionalAndSharedArtifact =
        installArtifact(SHARED_AND_ADDITIONAL_DEPENDENCY, sameDependencyAsAdditionalAndSharedDescriptor, shouldPackageLightweight());

    // The shared and the additional copy of the same library are both present. The deployment
    // outcome shows which one the plugin's classloader found first.
    testApp(sameDependencyAsAdditionalAndSharedArtifact.getAbsolutePath(),
            sameDependencyAsAdditionalAndSharedDescriptor.getArtifactFileName());
  }

  @Step("If the app is deployed ok, it means that the test passes. The assertions are actually in the plugin classes included in the resources.")
  protected void testApp(String path, String name) {
    getMule().deploy(path);
    assertAppIsDeployed(name);
  }
}
