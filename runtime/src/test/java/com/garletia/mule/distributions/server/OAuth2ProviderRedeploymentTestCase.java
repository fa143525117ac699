/*
 * Checks that an application can be redeployed on a running Mule server without failing. The
 * server is started with the dynamic port passed as a -M-Dport argument. The application is
 * deployed from its installed path and then redeployed by its artifact file name. Deployment is
 * asserted after each of those two steps, so a failed redeploy shows up as the second assertion.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.maven.MavenTestUtils;

@Feature("Integration Tests")
public class OAuth2ProviderRedeploymentTestCase extends AbstractEeAppControl {


  /**
   * application name
   */
  private static final String APP_NAME = "oauth2-provider-simple-app";

  /**
   * applications descriptor
   */
  private static final BundleDescriptor applicationDescriptor =
      new BundleDescriptor.Builder().setGroupId("test").setArtifactId(APP_NAME).setVersion("1.0.0").setClassifier("mule-application")
          .build();

  /**
   * installed application artifact
   */
  private static final File applicationArtifact =
      MavenTestUtils.installMavenArtifact(APP_NAME, applicationDescriptor);


  /**
   * Caps the test at the short timeout shared by the distribution tests.
   */
  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
  }

  /**
   * rules
   */
  @ClassRule
  public static final DynamicPort HTTP_PORT = new DynamicPort("port");

  @Test
  @Description("App with oauth2 provider and persistent object store does not fail when redeployed")
  public void appRedeployDoesNotFail() throws Exception {
    // start
    getMule().start(getArgumentsIncludingDefaults("-M-Dport=" + HTTP_PORT.getValue()));
    assertMuleStarts();

    // deploy app
    getMule().deploy(applicationArtifact.getAbsolutePath());
    assertAppIsDeployed(applicationDescriptor.getArtifactFileName());

    // redeploy app
    getMule().redeploy(applicationDescriptor.getArtifactFileName());
    assertAppIsDeployed(applicationDescriptor.getArtifactFileName());
  }

}
