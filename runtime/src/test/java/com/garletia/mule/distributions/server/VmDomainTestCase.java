/*
 * Deploys one domain and two applications to a standalone Mule server. It checks that a single
 * HTTP request makes the applications exchange messages through VM configuration held in the
 * domain. All three artifacts are installed at class load and handed to one deployment together
 * with the dynamic HTTP port. The deployment runs inside a rule chain that first sets a system
 * property. The test asserts status and body with one combined matcher.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;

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
import org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Stories({@Story("HTTP Extension"), @Story("VM Extension"), @Story("Domain Support")})
public class VmDomainTestCase extends AbstractMuleTestCase {

  private static final int TIMEOUT = 120;

  // Only the port value is kept; the same value goes to the server as -M-Dhttp.port and into the
  // endpoint URL.
  private static final String httpPort = new DynamicPort("http.port").getValue();
  private static final String endpoint = "http://127.0.0.1:" + httpPort + "/";

  // App names
  private static final String DOMAIN = "vm-shared-config";
  private static final String LISTENER_APP = "vm-listener";
  private static final String REQUESTER_APP = "vm-requester";

  // Applications
  private static final BundleDescriptor domainDescriptor =
      new BundleDescriptor.Builder().setGroupId("test").setArtifactId(DOMAIN).setVersion("1.0.0").setClassifier("mule-domain")
          .build();

  private static final BundleDescriptor listenerAppDescriptor =
      new BundleDescriptor.Builder().setGroupId("test").setArtifactId(LISTENER_APP).setVersion("1.0.0").setClassifier("mule-application")
          .build();

  private static final BundleDescriptor requesterAppDescriptor =
      new BundleDescriptor.Builder().setGroupId("test").setArtifactId(REQUESTER_APP).setVersion("1.0.0")
          .setClassifier("mule-application")
          .build();

  // Applications artifacts
  private static final File domainArtifact = MavenTestUtils.installMavenArtifact(DOMAIN, domainDescriptor);
  private static final File listenerAppArtifact = MavenTestUtils.installMavenArtifact(LISTENER_APP, listenerAppDescriptor);
  private static final File requesterAppArtifact = MavenTestUtils.installMavenArtifact(REQUESTER_APP, requesterAppDescriptor);

  @ClassRule
  public static TemporaryFolder temporaryFolder = new TemporaryFolder();

  // Both applications are deployed alongside the single domain listed here, in the same server
  // start, with one timeout for the whole deployment.
  public static MuleDeployment standalone =
      AbstractEeAppControl.builderWithDefaultConfig()
          .withDomains(domainArtifact.getAbsolutePath())
          .withApplications(listenerAppArtifact.getAbsolutePath(), requesterAppArtifact.getAbsolutePath())
          .withProperty("-M-Dhttp.port", httpPort)
          .timeout(TIMEOUT)
          .deploy();

  // The system property rule wraps the deployment, so it is set before the server starts and stays
  // set until the deployment rule finishes.
  @ClassRule
  public static TestRule chain =
      RuleChain.outerRule(new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE"))
          .around(standalone);

  // Uses the default timeout rather than the short one used by the other server tests.
  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }

  @Test
  @Description("Two Apps uses a VM Config to send messages to each other")
  public void twoAppsCommunicatesThroughSharedVMConfig() throws Exception {
    // One GET on the publish path drives the whole exchange between the two applications.
    HttpResponse response = HttpUtils.Get(endpoint + "/publish").execute().returnResponse();
    // both(...).and(...) fails unless the status is 200 and the body is exactly ping pong; a body
    // with any extra text does not match.
    Assert.assertThat(response, CoreMatchers.both(HttpResponseStatusCodeMatcher.hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(CoreMatchers.is("ping pong"))));
  }

}
