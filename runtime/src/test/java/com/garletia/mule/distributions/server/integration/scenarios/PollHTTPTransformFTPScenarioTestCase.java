/*
 * Deploys a Mule application into a standalone runtime next to two embedded SFTP servers and a
 * GreenMail mail server, then checks one end-to-end scenario against it. Class rules start the
 * servers and the deployment in a fixed order, and the class setup seeds the helper SFTP server
 * with a customers JSON file. The test starts a flow through an HTTP endpoint of the application
 * and polls the main SFTP server until the three per-country CSV files appear. It then reads each
 * file back through another HTTP endpoint and compares it with a bundled resource. Last, it checks
 * the single email sent for customers without a country.
 */
package com.garletia.mule.distributions.server.integration.scenarios;

import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
import static org.hamcrest.CoreMatchers.both;
import static org.hamcrest.Matchers.arrayWithSize;
import static org.hamcrest.Matchers.equalToIgnoringWhiteSpace;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.garletia.mule.distributions.server.AbstractEeAppControl;
import com.garletia.mule.distributions.server.util.HttpUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Step;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.extension.sftp.SftpTestHarness;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.probe.JUnitProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Prober;
import org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.process.rules.MuleDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Feature("Mozart Use Cases")
@Stories({@Story("HTTP Extension"), @Story("Transform Message"), @Story("FTP Extension"), @Story("Email Extension"), @Story("Foreach"), @Story("Choice"), @Story("Scatter Gather")})
public class PollHTTPTransformFTPScenarioTestCase extends AbstractMuleTestCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(PollHTTPTransformFTPScenarioTestCase.class);
    private static final String DEFAULT_HOST = "localhost";

    private static final String APPLICATION = "poll-http-transform-ftp-scenarios";
    // Coordinates of the application artifact, installed once into the local Maven repository when
    // the class loads; the same descriptor later yields the file name used to attach the
    // application log.
    private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(APPLICATION)
            .setVersion("1.0.0")
            .setClassifier("mule-application")
            .build();
    private static final File applicationArtifact = installMavenArtifact(APPLICATION, applicationDescriptor);

    // Resolved once when the class loads and shared by the deployment properties and every HTTP
    // request the test builds.
    private static final int httpPort = new DynamicPort("http.port").getNumber();

    private static final String EMAIL_HOST = "mule.test.email.host";
    private static final String emailHost = System.getProperty(EMAIL_HOST, DEFAULT_HOST);
    private static final String EMAIL_SERVER_USER = "user@mail.example";
    private static final String EMAIL_SERVER_PASSWORD = "password";
    private static final int EMAIL_WAITING_TIMEOUT = 5000;

    private static final String connectionName = "sftp";

    private static final String DISTRIBUTIONS_SFTP_HOST = "mule.test.email.host";
    private static final String sftpHost = System.getProperty(DISTRIBUTIONS_SFTP_HOST, DEFAULT_HOST);

    private static final long PROBER_TIMEOUT = 10000L;
    private static final  int DEPLOY_TIMEOUT = 60;

    private static final String RESOURCES_MOZART_PATH = "resources/poll-http-transform-ftp-scenarios";
    private static final String ARGENTINA_CUSTOMERS_RESULT_CSV = "Argentina_Customers.csv";
    private static final String COLOMBIA_CUSTOMERS_RESULT_CSV = "Colombia_Customers.csv";
    private static final String US_CUSTOMERS_RESULT_CSV = "US_Customers.csv";
    private static final String INPUT_CUSTOMERS_JSON = "customers.json";
    private static final String NO_COUNTRY_CUSTOMERS_EXPECTED_RESULT_CSV = "no_country_customers_expected_result.csv";
    private static final String ARGENTINA_CUSTOMERS_EXPECTED_RESULT_CSV = "argentina_customers_expected_result.csv";
    private static final String COLOMBIA_CUSTOMERS_EXPECTED_RESULT_CSV = "colombia_customers_expected_result.csv";
    private static final String US_CUSTOMERS_EXPECTED_RESULT_CSV = "us_customers_expected_result.csv";

    // The application writes its output CSVs to this server, and the test inspects it.
    private static SftpTestHarness sftpTestHarness = new SftpTestHarness();
    // Holds the input JSON read by the application, passed to it through the sftpHelper port and
    // working directory properties.
    private static SftpTestHarness sftpTestHarnessHelper = new SftpTestHarness();

    private static final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.ALL);

    // The sftp.port and sftpHelper.port values are computed while the class initializes. The
    // working directories and the SMTP port are given as suppliers rather than read here; the
    // GreenMail port is reached only through the rule object.
    private static MuleDeployment standalone = AbstractEeAppControl.builderWithDefaultConfig()
            .withApplications(applicationArtifact.getAbsolutePath())
            .withProperty("-M-Dhttp.port", String.valueOf(httpPort))
            .withProperty("-M-Demail.host", emailHost)
            .withProperty("-M-Dsftp.host", sftpHost)
            .withProperty("-M-Dsftp.port", getSFTPPort())
            .withProperty("-M-Dsftp.pass", "muletest1")
            .withProperty("-M-DsftpHelper.port", getSFTPHelperPort())
            .withPropertyUsingLambda("-M-DworkingDirSftp", PollHTTPTransformFTPScenarioTestCase::getSFTPWorkingDir)
            .withPropertyUsingLambda("-M-DworkingDirSftpHelper", PollHTTPTransformFTPScenarioTestCase::getSFTPHelperWorkingDir)
            .withPropertyUsingLambda("-M-Demail.smtp.port", () -> String.valueOf(greenMail.getSmtp().getPort()))
            .withProperty("-M-DdoTestConnectivity", "true")
            .timeout(DEPLOY_TIMEOUT)
            .deploy();

    // RuleChain starts the outer rule first and stops it last, so both SFTP servers and GreenMail
    // are up before the application is deployed, and the deployment goes down before them.
    @ClassRule
    public static TestRule chain = RuleChain.outerRule(sftpTestHarness).
            around(sftpTestHarnessHelper).
            around(greenMail).
            around(standalone);

    // JUnit runs this inside the class rules, so the application is already deployed when the
    // input file is written; the flow only runs once the test starts it.
    @BeforeClass
    public static void setup() throws Exception {
        setupSftp();
        setupEmail();
    }

    private static void setupSftp() throws Exception {
        // The directory is created before the write into it.
        sftpTestHarnessHelper.makeDir("input");
        sftpTestHarnessHelper.write("input", INPUT_CUSTOMERS_JSON, fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_CUSTOMERS_JSON));
    }

    private static void setupEmail() throws Exception  {
        // Registers the mailbox account on the GreenMail server used by this test.
        greenMail.setUser(EMAIL_SERVER_USER, EMAIL_SERVER_PASSWORD);
    }

    // Attaches the deployment properties to the report before each test.
    @Before
    public void attachProperties() {
        standalone.attachProperties();
    }

    @After
    public void attachLogs() {
        // Attaches the server log and the application log after each test, whether it passed or
        // failed.
        standalone.attachServerLog();
        standalone.attachAppLog(applicationDescriptor.getArtifactFileName());
    }

    @Test
    @Description("Poll + Transform JSON to CSV grouping by country  + FTP write + Email customers without country")
    public void testPollTransformJsonToCsvFtp() throws Exception {
        // The application writes under the main server's working directory, so the path is built
        // from it and not from the helper's.
        final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/poll-transform-json-to-csv-ftp/output/";
        final String argentinaResultFilePath = outputFolderPath + ARGENTINA_CUSTOMERS_RESULT_CSV;
        final String colombiaResultFilePath = outputFolderPath + COLOMBIA_CUSTOMERS_RESULT_CSV;
        final String usResultFilePath = outputFolderPath + US_CUSTOMERS_RESULT_CSV;
        final List<String> expectedFilesList = Arrays.asList(ARGENTINA_CUSTOMERS_RESULT_CSV, COLOMBIA_CUSTOMERS_RESULT_CSV, US_CUSTOMERS_RESULT_CSV);

        // The call ignores the HTTP response, so a flow that fails to start shows up only as the
        // polling timeout below.
        startOrStopFlow("poll-transform-json-to-csv-ftp-flow", "start");
        // Waits up to PROBER_TIMEOUT for all three files, so the reads that follow do not race the
        // flow.
        pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

        assertThat(sftpTestHarness.fileExists(argentinaResultFilePath), is(true));
        // The file is read through the application's sftp-read endpoint; the check needs status
        // 200 and a body equal to the expected resource once whitespace differences are ignored.
        assertThat(readPath(argentinaResultFilePath), both(HttpResponseStatusCodeMatcher.hasStatusCode(200)).and(HttpResponseContentStringMatcher.body(equalToIgnoringWhiteSpace(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + ARGENTINA_CUSTOMERS_EXPECTED_RESULT_CSV)))));

        assertThat(sftpTestHarness.fileExists(colombiaResultFilePath), is(true));
        assertThat(readPath(colombiaResultFilePath), both(HttpResponseStatusCodeMatcher.hasStatusCode(200)).and(HttpResponseContentStringMatcher.body(equalToIgnoringWhiteSpace(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + COLOMBIA_CUSTOMERS_EXPECTED_RESULT_CSV)))));

        assertThat(sftpTestHarness.fileExists(usResultFilePath), is(true));
        assertThat(readPath(usResultFilePath), both(HttpResponseStatusCodeMatcher.hasStatusCode(200)).and(HttpResponseContentStringMatcher.body(equalToIgnoringWhiteSpace(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + US_CUSTOMERS_EXPECTED_RESULT_CSV)))));

        // Requires exactly one received message; a second email fails the array-size check.
        final Message message = getReceivedMessagesAndAssertCount(1)[0];
        assertThat(message.getSubject(), is("Customers with no country"));
        assertThat(message.getAllRecipients()[0].toString(), is ("recipient@mail.example"));
        // Unlike the CSV checks, this comparison is exact, so whitespace differences in the
        // attachment body fail it.
        assertThat(IOUtils.toString(((InputStream)message.getContent())), is(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + NO_COUNTRY_CUSTOMERS_EXPECTED_RESULT_CSV)));
    }

    // Waits up to EMAIL_WAITING_TIMEOUT milliseconds for receivedNumber messages, then demands the
    // array holds exactly that many. For example, with 1 expected, a timeout fails the first
    // assertion and two arrivals fail the second.
    private Message[] getReceivedMessagesAndAssertCount(final int receivedNumber) {
        assertThat(greenMail.waitForIncomingEmail(EMAIL_WAITING_TIMEOUT, receivedNumber), is(true));
        final MimeMessage[] receivedMessages = greenMail.getReceivedMessages();
        assertThat(receivedMessages, arrayWithSize(receivedNumber));

        return receivedMessages;
    }

    private HttpResponse readPath(final String path) throws IOException, URISyntaxException {
        final URI request  =  new URIBuilder().setScheme("http")
                                              .setHost(DEFAULT_HOST)
                                              .setPort(httpPort)
                                              .setPath("sftp-read")
                                              .setParameter("path", path)
                                              .build();
        return execute(request);
    }

    @Step("Verify files are present in folder")
    private void pollingProbeThatFilesArePresentInFolder(final String folderPath, final List<String> expectedFiles) {
        // Checks every 100 ms until PROBER_TIMEOUT of 10000 ms is used up.
        Prober prober = new PollingProber(PROBER_TIMEOUT, 100);
        prober.check(new JUnitProbe() {
            @Override
            protected boolean test() throws Exception {
                List<String> fileList = getFileListFromServer(folderPath);
                // containsAll lets other files sit in the folder; only missing expected files keep
                // the probe failing.
                if (fileList.containsAll(expectedFiles)) {
                    return true;
                }

                // Throwing instead of returning false makes the error text, listing the expected
                // and the actual file names, the failure message seen after the timeout.
                throw new AssertionError("The expected files (" + expectedFiles.toString() + ") are different to the files in the folder path '" + folderPath + "' (" + fileList.toString() + ")");
            }
        });
    }

    private List<String> getFileListFromServer(final String folderPath) throws Exception {
        // Wraps the array from the harness in a fixed-size list so containsAll can be used.
        return Arrays.asList(sftpTestHarness.getFileList(folderPath));
    }

    // Turns checked exceptions into an unchecked one so it can be called from the static
    // deployment initializer; the original exception is only logged.
    private static String getSFTPPort() {
        try {
            return String.valueOf(sftpTestHarness.getServerPort());
        } catch (Exception e) {
            LOGGER.error("Couldn't obtain SFTP Server Port", e);
            throw new RuntimeException("Couldn't obtain SFTP Server Port");
        }
    }

    // Passed as a method reference for the workingDirSftp property, so it cannot throw a checked
    // exception.
    private static String getSFTPWorkingDir() {
        try {
            return sftpTestHarness.getWorkingDirectory();
        } catch (Exception e) {
            LOGGER.error("Couldn't obtain SFTP working directory", e);
            throw new RuntimeException("Couldn't obtain SFTP working directory");
        }
    }

    // Same pattern as getSFTPPort, for the helper server that holds the input file.
    private static String getSFTPHelperPort() {
        try {
            return String.valueOf(sftpTestHarnessHelper.getServerPort());
        } catch (Exception e) {
            LOGGER.error("Couldn't obtain SFTP Server Port", e);
            throw new RuntimeException("Couldn't obtain SFTP Server Port");
        }
    }

    // Supplies workingDirSftpHelper, the helper server's directory where setupSftp writes the
    // input JSON.
    private static String getSFTPHelperWorkingDir() {
        try {
            return sftpTestHarnessHelper.getWorkingDirectory();
        } catch (Exception e) {
            LOGGER.error("Couldn't obtain SFTP working directory", e);
            throw new RuntimeException("Couldn't obtain SFTP working directory");
        }
    }

    // Loads a resource relative to this class and returns it as a string; used for both the input
    // JSON and every expected output.
    private static String fileContentAsTextFromResource(final String fileName) throws IOException {
        return IOUtils.getResourceAsString(fileName, PollHTTPTransformFTPScenarioTestCase.class);
    }

    @Step("Execute GET Request")
    private static HttpResponse execute(final URI url) {
        try {
            Response response = HttpUtils.Get(url).execute();
            return response.returnResponse();
        } catch (IOException e) {
            throw new RuntimeException("Failed to execute " + url);
        }
    }

    // The placeholders in the step name are filled from the parameter values, so the report shows
    // for example "start flow: poll-transform-json-to-csv-ftp-flow".
    @Step("{startOrStop} flow: {flowName}")
    private static void startOrStopFlow(final String flowName, final String startOrStop) throws IOException, URISyntaxException {
        // Builds a GET to /start-stop-flow with the flow name and the action as query parameters.
        final URI httpGetWithQueryParams  =  new URIBuilder().setScheme("http")
                .setHost(DEFAULT_HOST)
                .setPort(httpPort)
                .setPath("start-stop-flow")
                .setParameter("flowName", flowName)
                .setParameter("startOrStop", startOrStop)
                .build();
        execute(httpGetWithQueryParams);
    }

    @Override
    public int getTestTimeoutSecs() {
        return SHORT_TIMEOUT_TEST_SECS;
    }

}
