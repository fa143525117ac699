/*
 * Starts one Mule runtime for the class with the HTTP port set, deploys a log4j-plugin
 * application, and checks what the application writes to its log file. The runtime starts in
 * @BeforeClass and stops in @AfterClass. The test first removes any old log file so earlier runs
 * cannot affect the checks. It then polls the echo endpoint until it answers 200, and polls the
 * log for one message that must appear and one that must not.
 */
package com.garletia.mule.distributions.server;

import static java.lang.String.format;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mule.runtime.core.api.util.FileUtils.newFile;
import static org.mule.tck.probe.PollingProber.probe;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;
import static org.mule.test.infrastructure.FileContainsInLine.hasLine;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.maven.MavenTestUtils;

@Feature("Integration Tests")
@Story("Logger")
public class Log4jCustomPluginTestCase extends AbstractEeAppControl {

  private static final String APPLICATION = "log4j-plugin";
  private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(APPLICATION)
      .setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();
  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);

  private static final DynamicPort USED_PORT = new DynamicPort("usedPort");
  private static final String BASE_URL = "http://localhost:" + USED_PORT.getValue() + "/";
  /**
   * Points at log4j-plugin.log in the same directory as the runtime's own log.
   */
  private final String logPath = format("%s/log4j-plugin.log", getMule().getLog().getParentFile().getAbsoluteFile());

  @BeforeClass
  public static void setup() throws IOException {
    // Passes the dynamic port to the runtime so the application listens where BASE_URL points.
    getMule().start(getArgumentsIncludingDefaults("-M-Dhttp.port=" + USED_PORT.getValue()));
  }

  @AfterClass
  public static void tearDown() {
    getMule().stop();
  }


  @Test
  public void log4jPlugin() throws IOException {
    File file = newFile(logPath);

    // Deletes a stale log so that only lines written during this run are matched.
    if (file.exists()) {
      assertThat(file.delete(), is(true));
    }

    getMule().deploy(applicationArtifact.getAbsolutePath());
    assertAppIsDeployed(applicationDescriptor.getArtifactFileName());

    // Keeps retrying until the echo endpoint returns 200 or the deployment timeout runs out, which
    // covers the application still starting up.
    probe(getDeploymentTimeout(), 100, () -> {
      HttpResponse httpResponse = HttpUtils.Get(BASE_URL + "echo").execute().returnResponse();

      assertThat(httpResponse, hasStatusCode(200));
      return true;
    });

    final String expectedMessage = "I have intercepted your message :)";
    final String unexpectedMessage = "This log message should be intercepted...";

    // Polls until some line in the log file contains the expected message.
    probe(() -> hasLine(containsString(expectedMessage)).matches(file),
          () -> format("Text '%s' not present in the logs", expectedMessage));

    // Succeeds as soon as no line contains the unexpected message; the check above has already
    // shown that the log file is being written.
    probe(() -> !hasLine(containsString(unexpectedMessage)).matches(file),
          () -> format("Text '%s' is present in the logs", unexpectedMessage));
  }

  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }
}
