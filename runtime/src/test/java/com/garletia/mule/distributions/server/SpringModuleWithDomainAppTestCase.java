/*
 * Starts a Mule server with one domain and one application and checks that both start and serve
 * requests. Both artifacts are installed at class load with Spring versions taken from system
 * properties. They are then deployed together by the rule chain with the dynamic HTTP port. The
 * test calls the setup path first, then the app and domain paths, expecting status 200 from each
 * and a known marker string in the last two bodies.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Story("Spring Module")
public class SpringModuleWithDomainAppTestCase extends AbstractMuleTestCase {

  private static final String DOMAIN_NAME = "spring-module-domain";
  private static final String APPLICATION = "spring-module-with-domain-app";

  private static final BundleDescriptor domainDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(DOMAIN_NAME).setVersion("1.0.0")
      .setClassifier("mule-domain")
      .build();

  /**
   * Installing here runs springVersionProperties during static initialization; a static method can
   * be called even though it is declared later in the class.
   */
  private static final File domainArtifact = MavenTestUtils.installMavenArtifact(DOMAIN_NAME, domainDescriptor, springVersionProperties());

  private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(APPLICATION).setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();

  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor, springVersionProperties());

  private static final int TIMEOUT = 40;

  /**
   * Both springVersion and springSecurityVersion must be set: Properties rejects null values, so a
   * missing property throws NullPointerException while the class loads.
   */
  private static Properties springVersionProperties() {
    Properties springVersionProps = new Properties();
    springVersionProps.put("springVersion", System.getProperty("springVersion"));
    springVersionProps.put("springSecurityVersion", System.getProperty("springSecurityVersion"));
    return springVersionProps;
  }
  private static final String HTTP_PORT = new DynamicPort("http.port").getValue();
  /**
   * No trailing slash, so each request path below supplies its own leading slash.
   */
  private static final String ENDPOINT = "http://127.0.0.1:" + HTTP_PORT;

  @ClassRule
  public static TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * The domain goes in through withDomains and the application through withApplications, so both
   * are deployed in the same server start.
   */
  public static MuleDeployment standalone = AbstractEeAppControl.builderWithDefaultConfig()
      .withDomains(domainArtifact.getAbsolutePath())
      .withApplications(applicationArtifact.getAbsolutePath())
      .withProperty("-M-Dhttp.port", HTTP_PORT)
      .timeout(TIMEOUT)
      .deploy();

  /**
   * The system property rule is outermost, so it is set before the deployment starts.
   */
  @ClassRule
  public static TestRule chain = RuleChain.outerRule(
      new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE"))
      .around(standalone);

  /**
   * Uses the default timeout rather than the short one used by the other server tests.
   */
  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }

  @Test
  @Description("Verifies that an application start if spring-config is defined on application and domain project")
  public void applicationWithDomainShouldStart() throws IOException {
    // The setup request runs first and must return 200 before the app and domain responses are
    // checked.
    HttpResponse httpResponseSetup = HttpUtils.Get(ENDPOINT + "/setup").execute().returnResponse();
    MatcherAssert.assertThat(httpResponseSetup, HttpResponseStatusCodeMatcher.hasStatusCode(200));

    HttpResponse httpResponseApp = HttpUtils.Get(ENDPOINT + "/app").execute().returnResponse();
    MatcherAssert.assertThat(httpResponseApp, HttpResponseStatusCodeMatcher.hasStatusCode(200));
    // The app path body must contain AppBean said hi!, and the domain path body must contain
    // aUser; each body is read fully as a string before matching.
    MatcherAssert.assertThat(IOUtils.toString(httpResponseApp.getEntity().getContent()), CoreMatchers.containsString("AppBean said hi!"));

    HttpResponse httpResponseDomain = HttpUtils.Get(ENDPOINT + "/domain").execute().returnResponse();
    MatcherAssert.assertThat(httpResponseDomain, HttpResponseStatusCodeMatcher.hasStatusCode(200));
    MatcherAssert.assertThat(IOUtils.toString(httpResponseDomain.getEntity().getContent()), CoreMatchers.containsString("aUser"));
  }

}
