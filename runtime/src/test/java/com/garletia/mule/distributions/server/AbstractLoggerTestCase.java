/*
 * Shared base for logger integration tests: it triggers a logging flow in a deployed app over HTTP
 * and then waits until the expected lines appear in a log file. Subclasses set LOG_PATH before
 * calling validateLogLines, which sends the request and then polls the file once for each expected
 * entry.
 */
package com.garletia.mule.distributions.server;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.getDeploymentTimeout;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.stringContainsInOrder;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Feature;
import io.qameta.allure.Step;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Prober;
import org.mule.test.infrastructure.FileContainsInLine;

@Feature("Integration Tests")
@Story("Logger")
public abstract class AbstractLoggerTestCase extends AbstractMuleTestCase {

  private static final String APP_NAME = "logging";
  protected static final BundleDescriptor APP_DESCRIPTOR =
      new BundleDescriptor.Builder().setGroupId("test")
          .setArtifactId(APP_NAME)
          .setVersion("1.0.0")
          .setClassifier("mule-application")
          .build();
  protected static final File APP_ARTIFACT = installMavenArtifact(APP_NAME, APP_DESCRIPTOR);

  /**
   * Rechecks every 1000 ms until the deployment timeout runs out, so a line that shows up after
   * the request has returned still counts.
   */
  private static Prober prober = new PollingProber(getDeploymentTimeout(), 1000);
  /**
   * Reserves a free port once per class under the http.port property.
   */
  protected static final String HTTP_PORT = new DynamicPort("http.port").getValue();

  private static final int TIMEOUT = 2000;

  protected static final int DEPLOY_TIMEOUT = 120;
  protected static final String APP_LOG_PATH = "/logs/mule-app-logging-1.0.0-mule-application.log";
  /**
   * Left null here; validateLogLines builds its File from it, so a subclass must assign it first.
   */
  protected static String LOG_PATH;

  @Step("Send POST Request")
  private void sendRequest(String port, String path) throws IOException {
    HttpResponse httpResponse = getRequest(String.format("http://localhost:%s/%s", port, path));
    // The endpoint must answer 200 with a body of exactly OK before any log line is checked.
    assertThat(httpResponse.getStatusLine().getStatusCode(), is(200));
    assertThat(new String(httpResponse.getEntity().getContent().readAllBytes(), UTF_8), is("OK"));
  }

  protected File validateLogLines() throws IOException {
    File file = new File(LOG_PATH);

    sendRequest(HTTP_PORT, "log-thread");

    assertLogLine(file, "BLOCKING", "some.category: This should be logged on an i/o thread");
    assertLogLine(file, "BLOCKING", "some.category.here: This should also be logged on an i/o thread");

    return file;
  }

  protected void assertLogLine(File file, String executionType, String categoryMessage) {
    prober
        .check(new JUnitLambdaProbe(() -> FileContainsInLine
            .hasLine(stringContainsInOrder(asList(executionType, categoryMessage)))
            .matches(file),
            String.format("Text '%s-%s' not present in the logs", executionType, categoryMessage)));
  }

  private HttpResponse getRequest(String url) throws IOException {
    return HttpUtils.Get(url).connectTimeout(TIMEOUT).execute().returnResponse();
  }

  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
  }

}
