/*
 * Runs a standalone Mule server with one application deployed and checks over HTTP that the
 * application answers on its /test path. The dynamic HTTP port reaches the deployment as
 * -M-Dhttp.port and is also built into the endpoint the test calls, so both sides agree. A rule
 * chain sets a system property before the deployment rule runs and keeps it set for the whole
 * class.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Story("DB Extension")
public class SpringModuleAnnotationsScanTestCase extends AbstractMuleTestCase {

  private static final String APPLICATION = "spring-module-autowiring";

  // Application descriptors
  private static final BundleDescriptor applicationDescriptor =
      new BundleDescriptor.Builder().setGroupId("test").setArtifactId(APPLICATION).setVersion("1.0.0").setClassifier("mule-application")
          .build();

  private static final int TIMEOUT = 120;

  // Application artifacts
  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);

  /**
   * Only the chosen port value is kept at class load; the DynamicPort object is not itself
   * registered as a rule here.
   */
  private static final String httpPort = new DynamicPort("http.port").getValue();
  private static final String endpoint = "http://127.0.0.1:" + httpPort + "/test";

  @ClassRule
  public static TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * Not annotated as a rule on its own, so it runs only through the chain below, which makes sure
   * the system property is in place before deployment starts.
   */
  public static MuleDeployment standalone =
      AbstractEeAppControl.builderWithDefaultConfig()
          .withApplications(applicationArtifact.getAbsolutePath())
          .withProperty("-M-Dhttp.port", httpPort)
          .timeout(TIMEOUT)
          .deploy();

  @ClassRule
  public static TestRule chain =
      RuleChain.outerRule(new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE"))
          .around(standalone);

  /**
   * Caps the test at the short timeout shared by the distribution tests.
   */
  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
  }

  @Test
  @Description("This test validates that spring beans are created properties when using annotations")
  public void componentScan() throws IOException {
    HttpResponse response = HttpUtils.Get(endpoint).execute().returnResponse();
    Assert.assertThat(response, HttpResponseStatusCodeMatcher.hasStatusCode(200));
    // The body is read fully as a string and must contain the exact fragment "name": "Juan",
    // spacing and quotes included.
    Assert.assertThat(IOUtils.toString(response.getEntity().getContent()), CoreMatchers.containsString("\"name\": \"Juan\""));
  }

}
