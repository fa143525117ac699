/*
 * Checks where a broken-pipe error from an HTTP listener gets logged. A standalone runtime with
 * one app is deployed once for the class; setup() derives that app's log path, and each test
 * attaches properties and logs to the report. The test waits until the app answers on /log. It
 * then posts to /brokenPipe with a socket timeout so short that the client gives up before any
 * response arrives. Finally it polls until the warning shows up in the app log and not in the
 * runtime-wide mule_ee.log.
 */
package com.garletia.mule.distributions.server;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static com.garletia.mule.distributions.server.AbstractEeAppControl.getDeploymentTimeout;
import static com.garletia.mule.distributions.server.util.HttpUtils.Get;
import static com.garletia.mule.distributions.server.util.HttpUtils.Post;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;
import static org.mule.runtime.core.api.util.FileUtils.newFile;
import static org.mule.tck.probe.PollingProber.probe;
import static org.mule.test.infrastructure.FileContainsInLine.hasLine;
import static org.mule.test.infrastructure.HasRegex.hasRegex;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.net.SocketTimeoutException;

import org.apache.http.entity.ContentType;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Story("Logger")
public class HttpBrokenPipeLoggingConfigTestCase extends AbstractMuleTestCase {

    private static final String loggingApp1 = "http-logging-1";
    private static final BundleDescriptor loggingAppDescriptor1 = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(loggingApp1)
            .setVersion("1.0.0")
            .setClassifier("mule-application")
            .build();
    private static final File loggingAppArtifact1 =
            installMavenArtifact(loggingApp1, loggingAppDescriptor1);

    private static final String httpPort1 = new DynamicPort("http.port1").getValue();
    /**
     * Matches a WARN line from an http.listener SelectorRunner thread, logged by the Grizzly
     * BaseResponseCompletionHandler and reporting a broken pipe. The (.+) groups absorb the
     * variable fields between the fixed parts.
     */
    private static final String brokenPipeRegex =
            "WARN (.+) \\[http\\.listener\\.\\d+ SelectorRunner\\] (.+) org\\.mule\\.service\\.http\\.impl\\.service\\.server\\.grizzly\\.BaseResponseCompletionHandler: HTTP response sending task failed with error: Broken pipe";
    private static final int DEPLOY_TIMEOUT = 120;

    private static String logPath1;

    @ClassRule
    public static MuleDeployment standalone = builderWithDefaultConfig()
            .withApplications(loggingAppArtifact1.getAbsolutePath())
            .withProperty("-M-Dhttp.port1", httpPort1)
            .timeout(DEPLOY_TIMEOUT)
            .deploy();

    @BeforeClass
    public static void setup() throws Exception {
        String muleHome = standalone.getMuleHome();
        // The file name embeds the app name, version and classifier from loggingAppDescriptor1, so
        // it must change whenever they change.
        logPath1 = muleHome + "/logs/mule-app-http-logging-1-1.0.0-mule-application.log";
    }

    @Before
    public void attachProperties() {
        standalone.attachProperties();
    }

    @After
    public void attachLogs() {
        standalone.attachServerLog();
        standalone.attachAppLog(loggingAppDescriptor1.getArtifactFileName());
    }

    @Test
    @Description("Verifies that HTTP broken pipe errors are logged in the app log for an app endpoint")
    public void checkBrokenPipeLogAppListener() throws Exception {
        File logFile1 = newFile(logPath1);
        File muleEeLogPath = newFile(standalone.getMuleHome() + "/logs/mule_ee.log");
        // Retries every 100 until the deployment timeout while the GET fails or returns a status
        // other than 200. The broken-pipe request is therefore sent only once the listener
        // answers.
        probe(getDeploymentTimeout(), 100, () -> {
            assertThat(Get(String.format("http://localhost:%s/%s", httpPort1, "log")).execute().returnResponse(),
                       HttpResponseStatusCodeMatcher.hasStatusCode(200));
            return true;
        });
        try {
            // The tiny socket timeout makes the client stop reading and drop the connection, so a
            // response written after that meets a closed connection.
            Post(String.format("http://localhost:%s/%s", httpPort1, "brokenPipe"))
                    .bodyString(
                            "That is not dead which can eternal lie, And with strange aeons even death may die.",
                            ContentType.DEFAULT_TEXT)
                    .socketTimeout(1).execute().returnResponse();
            // Reached only if a response arrived within the timeout, which means no broken pipe
            // was provoked.
            fail("Expected a 'java.net.SocketTimeoutException: Read timed out'");
        } catch (SocketTimeoutException e) {
            assertThat(e.getMessage(), is("Read timed out"));
        }
        // Polled for up to 10000, checking every 100. A single pass must find the line in the app
        // log and not in mule_ee.log, which proves the warning goes only to the app's log.
        probe(10000, 100, () -> {
            assertThat(logFile1, hasLine(hasRegex(brokenPipeRegex)));
            assertThat(muleEeLogPath,
                       not(hasLine(hasRegex(brokenPipeRegex))));
            return true;
        });
    }

    @Override
    public int getTestTimeoutSecs() {
        return SHORT_TIMEOUT_TEST_SECS;
    }
}
