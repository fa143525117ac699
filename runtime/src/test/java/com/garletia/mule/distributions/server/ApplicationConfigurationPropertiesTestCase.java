/*
 * Deploys a domain and an application into one standalone Mule instance and checks, over HTTP, the
 * configuration properties each of them resolves. Each request asks the /property endpoint for the
 * property named in its query string. Each test reads the name, a custom property and the home
 * directory of the domain or of the app and compares them with the artifact file name. Requests
 * are retried until they pass, since the app may not answer correctly at first.
 */
package com.garletia.mule.distributions.server;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.mule.tck.probe.PollingProber.probe;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.hamcrest.Matcher;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

public class ApplicationConfigurationPropertiesTestCase extends AbstractMuleTestCase {

  @ClassRule
  public static final DynamicPort HTTP_PORT = new DynamicPort("httpPort");

  private static final String DOMAIN_NAME = "configuration-properties-on-domain";
  private static final BundleDescriptor domainDescriptor =
      new BundleDescriptor.Builder().setGroupId("test")
          .setArtifactId(DOMAIN_NAME)
          .setVersion("1.0.0")
          .setClassifier("mule-domain")
          .build();
  private static final File domainArtifact = installMavenArtifact(DOMAIN_NAME, domainDescriptor);

  private static final String APP_NAME = "configuration-properties-on-app";
  private static final BundleDescriptor applicationDescriptor =
      new BundleDescriptor.Builder().setGroupId("test")
          .setArtifactId(APP_NAME)
          .setVersion("1.0.0")
          .setClassifier("mule-application")
          .build();
  private static final File applicationArtifact = installMavenArtifact(APP_NAME, applicationDescriptor);

  private static final int DEPLOY_TIMEOUT = 120;
  private static final Integer TIMEOUT = 2000;
  /**
   * Static fields initialise in textual order, so the port and both installed artifacts exist
   * before this deployment is built; the port reaches the runtime as the httpPort system property.
   */
  public static MuleDeployment standalone = builderWithDefaultConfig()
      .withDomains(domainArtifact.getAbsolutePath())
      .withApplications(applicationArtifact.getAbsolutePath())
      .withProperty("-M-DhttpPort", HTTP_PORT.getValue())
      .timeout(DEPLOY_TIMEOUT).deploy();

  /**
   * The SystemProperty rule is outermost, so the enforcement setting is in place before the
   * standalone runtime starts and is undone only after it stops.
   */
  @ClassRule
  public static TestRule chain = RuleChain.outerRule(new SystemProperty(
      "mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement",
      "LOOSE")).around(standalone);

  private static final String PROPERTY_HTTP_TEST = "http://localhost:" + HTTP_PORT.getValue() + "/property?propertyName=%s";

  @Test
  public void domainProperties() throws IOException {
    assertProperty(String.format(PROPERTY_HTTP_TEST, "domain.name"), domainDescriptor.getArtifactFileName());
    assertProperty(String.format(PROPERTY_HTTP_TEST, "domain.custom.property"), domainDescriptor.getArtifactFileName());
    // Only the suffix is checked because the full home path depends on where the runtime is
    // installed.
    assertProperty(String.format(PROPERTY_HTTP_TEST, "domain.home"), endsWith(File.separator + domainDescriptor.getArtifactFileName()));
  }

  @Test
  public void applicationProperties() throws IOException {
    assertProperty(String.format(PROPERTY_HTTP_TEST, "app.name"), applicationDescriptor.getArtifactFileName());
    assertProperty(String.format(PROPERTY_HTTP_TEST, "application.custom.property"), applicationDescriptor.getArtifactFileName());
    assertProperty(String.format(PROPERTY_HTTP_TEST, "app.home"), endsWith(File.separator + applicationDescriptor.getArtifactFileName()));
  }

  private void assertProperty(String url, String expectedResponse) throws IOException {
    assertProperty(url, is(expectedResponse));
  }

  private void assertProperty(String url, Matcher matcher) throws IOException {
    // Sends the request again until both the 200 status and the body match, or the probe gives up;
    // a failed assertion counts as a failed attempt rather than ending the test at once.
    probe(120, 100, () -> {
      HttpResponse httpResponse = getRequest(url);
      assertThat(getStatusCode(httpResponse), is(200));
      assertThat(getResponseContent(httpResponse), matcher);
      return true;
    });
  }

  private HttpResponse getRequest(String url) throws IOException {
    // The 2000 ms connect timeout keeps a single attempt from stalling the surrounding probe.
    return HttpUtils.Get(url).connectTimeout(TIMEOUT).execute().returnResponse();
  }

  private String getResponseContent(HttpResponse httpResponse) throws IOException {
    return new String(httpResponse.getEntity().getContent().readAllBytes(), UTF_8);
  }

  private int getStatusCode(HttpResponse httpResponse) {
    return httpResponse.getStatusLine().getStatusCode();
  }

  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }

}
