/*
 * Starts a Mule runtime, deploys an application whose initialisation fails on a missing class, and
 * checks both the runtime log and the deployment state. Before each test the runtime starts with
 * the local Maven repository location placed ahead of the default arguments, and its log file is
 * captured. The test then deploys, waits for the expected error text and asserts the app was not
 * deployed.
 */
package com.garletia.mule.distributions.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.mule.test.infrastructure.FileContainsRegex.matchesRegex;
import static org.mule.test.infrastructure.maven.MavenTestUtils.getMavenLocalRepository;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Feature;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.probe.JUnitProbe;
import org.mule.tck.probe.PollingProber;

@Feature("Integration Tests")
public class ApplicationDeploymentLoggingTestCase extends AbstractEeAppControl {

  private File muleEeLogPath;
  public static final String APPLICATION = "class-not-found-during-init";
  private static final BundleDescriptor applicationDescriptor =
      new BundleDescriptor.Builder().setGroupId("test")
          .setArtifactId(APPLICATION)
          .setVersion("1.0.0")
          .setClassifier("mule-application")
          .build();
  private static final File applicationArtifact = installMavenArtifact(APPLICATION, applicationDescriptor);

  @Before
  public void startMule() {
    getMule().start(getStartupParameters());
    assertMuleStarts();
    // Taken only after startup is confirmed, so the log file checked later is the one this run
    // writes.
    muleEeLogPath = getMule().getLog();
  }

  public String[] getStartupParameters() {
    return ArrayUtils
        .addAll(new String[] {"-M-DmuleRuntimeConfig.maven.repositoryLocation=" + getMavenLocalRepository()},
                getArgumentsIncludingDefaults());
  }

  @Test
  public void applicationDeployErrorLogging() {
    getMule().deploy(applicationArtifact.getAbsolutePath());
    expectFileContentInMuleEeLog();
    assertAppNotDeployed(applicationArtifact.getName());
  }

  private void expectFileContentInMuleEeLog() {
    expectedFileContentInLog(muleEeLogPath);
  }

  private void expectedFileContentInLog(File logFile) {
    // \Q...\E keeps literal parts such as dots, slashes and brackets from being read as regex
    // syntax, and the .* parts allow any text between the summary line, the bracketed deploy
    // failure and the NoClassDefFoundError cause, which must appear in this order.
    String regex = new StringBuilder().append(".*")
        .append("\\Q").append(System.lineSeparator())
        .append(" + Failed to deploy artifact: 'class-not-found-during-init-1.0.0-mule-application', ")
        .append("org/springframework/security/authentication/AuthenticationProvider").append(System.lineSeparator()).append("\\E")
        .append(".*")
        .append("Failed to deploy artifact \\Q[class-not-found-during-init-1.0.0-mule-application\\E].*")
        .append("Caused by: \\Qjava.lang.NoClassDefFoundError:\\E org/springframework/security/authentication/AuthenticationProvider")
        .append(".*").toString();

    // Rechecks the log every 100 ms for up to 30000 ms, so a failure entry written some time after
    // deploy returns is still found.
    new PollingProber(30000, 100).check(new JUnitProbe() {

      @Override
      protected boolean test() {
        assertThat(logFile, matchesRegex(regex));
        return true;
      }
    });
  }

  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }
}
