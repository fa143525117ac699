/*
 * Parameterized JUnit test that packages an application as a lightweight artifact with an older
 * packager version, deploys it to a Mule runtime, and checks that deployment is rejected. One Mule
 * instance is started in class setup and shared by every test, and the test is skipped on Java
 * versions newer than 11. Each test builds the artifact with `PackagerUtils`, hands its path to
 * the runtime, then polls until the app is reported as not deployed and the runtime log names the
 * missing class.
 */
package com.garletia.mule.distributions.server.packager;

import com.garletia.mule.distributions.server.util.PackagerUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Features;
import io.qameta.allure.Story;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.core.StringContains;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.FileContainsInLine;

/**
 * Deploys lightweight applications built with an old packager version that rely on additional plugin dependencies.
 */
@Story("LightWeight")
@Features({
    @Feature("Deployment type"),
    @Feature("Packager"),
    @Feature("Classloading Isolation")
})
@RunWith(Parameterized.class)
public class LightweightOldPackagerAdditionalPluginDependenciesTestCase
    extends AbstractPackagerDeploymentTestCase
{

  // Called once per row of `parameters()`, and the superclass keeps the version as the
  // `packagerVersion` used when packaging.
  public LightweightOldPackagerAdditionalPluginDependenciesTestCase(final String packagerVersion)
  {
    super(packagerVersion);
  }

  @BeforeClass
  public static void assumeJavaVersion()
  {
    // Only runs on Java 11 or older.
    Assume.assumeTrue(SystemUtils.isJavaVersionAtMost(JavaVersion.JAVA_11));
  }

  @BeforeClass
  public static void startRuntime()
  {
    // Started once for the whole class, and `assertMuleStarts` fails the class setup if the
    // runtime does not come up.
    getMule().start(getArgumentsIncludingDefaults(true));
    assertMuleStarts();
  }

  @Parameterized.Parameters(name = "PackagerVersion: {0}")
  public static List<Object[]> parameters()
  {
    // A single row, so each test runs exactly once, with packager version 3.2.2.
    return Arrays.asList(new Object[][] {
        {"3.2.2"}
    });
  }

  @Override
  protected boolean shouldPackageLightweight()
  {
    // Passed to `packageWithPackager` so the artifacts are built in lightweight form.
    return true;
  }

  /**
   * App with a plugin as dependency. The plugin has dependency-b and dependency-c as provided and they are added to it as
   * additional dependencies.
   */
  @Test
  @Description("App with a plugin as dependency. The plugin has dependency-b and dependency-c as provided and they are added to it as additional dependencies.")
  public void deploymentFailsIfDifferentMajorsOnDependency()
  {
    String sameTransitiveDifferentMajors = "same-transitive-different-majors";
    BundleDescriptor sameTransitivesDifferentMajorsDescriptor =
        new BundleDescriptor.Builder().setGroupId("org.mule.test.application").setArtifactId(sameTransitiveDifferentMajors)
            .setVersion("1.0.0").setClassifier(addLightPackageSuffix("mule-application")).build();
    // Builds the project found under the additional-plugin-dependencies artifacts folder, using
    // the descriptor's coordinates and the parameter's packager version.
    File getSameTransitiveDifferentMajorsArtifact = PackagerUtils.packageWithPackager(
        "additional-plugin-dependencies/artifacts/" + sameTransitiveDifferentMajors, sameTransitivesDifferentMajorsDescriptor,
        shouldPackageLightweight(), packagerVersion);

    getMule().deploy(getSameTransitiveDifferentMajorsArtifact.getAbsolutePath());

    // Re-runs the probe every 500 ms until the deployment timeout, and any assertion failure is
    // retried until the timeout expires.
    new PollingProber(getDeploymentTimeout(), 500L).check(new JUnitLambdaProbe(() -> {
      assertAppNotDeployed(sameTransitivesDifferentMajorsDescriptor.getArtifactFileName());
      // Checks that the rejection is caused by a class from dependency B being absent at runtime.
      MatcherAssert.assertThat(getMule().getLog(),
          FileContainsInLine.hasLine(StringContains.containsString("ClassFromDependencyB1 not present at runtime")));
      return true;
    }));
  }

  // Per-test timeout, in seconds, taken from the shared distribution test default.
  public int getTestTimeoutSecs()
  {
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }
}
