/*
 * Runs a Mule application in a standalone runtime next to two SFTP test servers and a GreenMail
 * mail server, then checks the emails one flow sends. Static fields build the deployment, passing
 * it the HTTP port, mail host and the SFTP servers' ports and working directories as system
 * properties. The class rule chain starts the servers before deploying the application, and
 * @BeforeClass puts an input customers JSON file on the helper SFTP server and registers the mail
 * user. The single test starts the flow with an HTTP GET, waits for four emails, picks each one by
 * subject and compares its body with an expected CSV resource.
 */
package com.garletia.mule.distributions.server.integration.scenarios;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static com.garletia.mule.distributions.server.util.HttpUtils.Get;
import static org.hamcrest.Matchers.arrayWithSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.mule.runtime.core.api.util.IOUtils.getResourceAsString;
import static org.mule.tck.util.TestConnectivityUtils.disableAutomaticTestConnectivity;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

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
import java.util.function.Predicate;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.extension.sftp.SftpTestHarness;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.infrastructure.process.rules.MuleDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Feature("Mozart Use Cases")
@Stories({@Story("HTTP Extension"), @Story("Transform Message"), @Story("FTP Extension"), @Story("Email Extension"), @Story("Foreach"), @Story("Choice"),
        @Story("Scatter Gather")})
public class PollHTTPTransformFTPScenarioErrorTestCase extends AbstractMuleTestCase {

  private static final Logger LOGGER = LoggerFactory.getLogger(PollHTTPTransformFTPScenarioErrorTestCase.class);

  private static final String DEFAULT_HOST = "localhost";
  private static final String APPLICATION = "poll-http-transform-ftp-scenarios";
  private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test").setArtifactId(APPLICATION).setVersion("1.0.0").setClassifier("mule-application").build();

  // Installs the application into the local Maven repository when the class loads, so the builder
  // below can take the resulting file's absolute path.
  private static final File applicationArtifact = installMavenArtifact(APPLICATION, applicationDescriptor);

  // Chosen once at class load and shared by the http.port deployment property, BASE_URL and the
  // start-stop request, so all of them point at the same port.
  private static final int httpPort = new DynamicPort("http.port").getNumber();

  private static final String BASE_URL = "http://" + DEFAULT_HOST + ":" + httpPort + "/";

  private static final String EMAIL_HOST = "mule.test.email.host";
  // Falls back to localhost when the system property is not set.
  private static final String emailHost = System.getProperty(EMAIL_HOST, DEFAULT_HOST);
  private static final String EMAIL_SERVER_USER = "tester@mail.example";
  private static final String EMAIL_SERVER_PASSWORD = "password";
  // Milliseconds that getReceivedMessagesAndAssertCount waits for the expected number of emails.
  private static final int EMAIL_WAITING_TIMEOUT = 10000;

  private static final String DISTRIBUTIONS_SFTP_HOST = "mule.test.email.host";
  // Read from the property key held in DISTRIBUTIONS_SFTP_HOST and falls back to localhost when it
  // is unset.
  private static final String sftpHost = System.getProperty(DISTRIBUTIONS_SFTP_HOST, DEFAULT_HOST);

  private final static int DEPLOY_TIMEOUT = 60;
  private static final String RESOURCES_MOZART_PATH = "resources/poll-http-transform-ftp-scenarios";

  private static final String INPUT_CUSTOMERS_JSON = "customers.json";

  private static final String NO_COUNTRY_CUSTOMERS_EXPECTED_RESULT_CSV = "no_country_customers_expected_result.csv";
  private static final String ARGENTINA_CUSTOMERS_EXPECTED_RESULT_CSV = "argentina_customers_expected_result.csv";
  private static final String COLOMBIA_CUSTOMERS_EXPECTED_RESULT_CSV = "colombia_customers_expected_result.csv";
  private static final String US_CUSTOMERS_EXPECTED_RESULT_CSV = "us_customers_expected_result.csv";

  // The first harness supplies sftp.port and workingDirSftp; the helper supplies sftpHelper.port
  // and workingDirSftpHelper and holds the input file written in setupSftp.
  private static SftpTestHarness sftpTestHarness = new SftpTestHarness();
  private static SftpTestHarness sftpTestHarnessHelper = new SftpTestHarness();

  // A fresh system property is set for every test to turn off the automatic connectivity testing.
  @Rule
  public SystemProperty rule = disableAutomaticTestConnectivity();

  // ServerSetupTest.ALL starts every mail protocol GreenMail supports on its test ports; the
  // deployment only receives the SMTP port.
  private static final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.ALL);

  // The ports are computed while the builder runs, but the working directories and SMTP port are
  // passed as suppliers. The deployment is created here and run by the class rule chain below.
  private static MuleDeployment standalone = builderWithDefaultConfig()
      .withApplications(applicationArtifact.getAbsolutePath())
      .withProperty("-M-Dhttp.port", String.valueOf(httpPort))
      .withProperty("-M-Demail.host", emailHost)
      .withProperty("-M-Dsftp.host", sftpHost)
      .withProperty("-M-Dsftp.port", getSFTPPort())
      .withProperty("-M-Dsftp.pass", "muletest")
      .withProperty("-M-DsftpHelper.port", getSFTPHelperPort())
      .withPropertyUsingLambda("-M-DworkingDirSftp", PollHTTPTransformFTPScenarioErrorTestCase::getSFTPWorkingDir)
      .withPropertyUsingLambda("-M-DworkingDirSftpHelper", PollHTTPTransformFTPScenarioErrorTestCase::getSFTPHelperWorkingDir)
      .withPropertyUsingLambda("-M-Demail.smtp.port", () -> String.valueOf(greenMail.getSmtp().getPort()))
      .withProperty("-M-DdoTestConnectivity", "false")
      .timeout(DEPLOY_TIMEOUT)
      .deploy();

  // RuleChain starts the outer rule first and stops it last. The deployment is innermost, so both
  // SFTP servers and GreenMail are running before the application deploys and stay up until it is
  // undeployed.
  @ClassRule
  public static TestRule chain = RuleChain.outerRule(sftpTestHarness)
      .around(sftpTestHarnessHelper)
      .around(greenMail)
      .around(standalone);

  @BeforeClass
  public static void setup() throws Exception {
    // Raises the test timeout property to 180 seconds before any test runs.
    System.setProperty("mule.test.timeoutSecs", "180");
    setupSftp();
    setupEmail();
  }

  private static void setupSftp() throws Exception {
    // The directory is created first because the JSON file is written inside it.
    sftpTestHarnessHelper.makeDir("input");
    // The file is copied from the classpath resource
    // resources/poll-http-transform-ftp-scenarios/input/customers.json.
    sftpTestHarnessHelper.write("input", INPUT_CUSTOMERS_JSON,
                                fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_CUSTOMERS_JSON));
  }

  private static void setupEmail() throws Exception {
    greenMail.setUser(EMAIL_SERVER_USER, EMAIL_SERVER_PASSWORD);
  }

  @Before
  public void attachProperties() {
    // Runs before each test so the deployment's properties are attached to that test's report.
    standalone.attachProperties();
  }

  @After
  public void attachLogs() {
    // Runs after each test, including failed ones, so the server log and the application log are
    // attached even when an assertion has failed.
    standalone.attachServerLog();
    standalone.attachAppLog(applicationDescriptor.getArtifactFileName());
  }

  @Override
  public int getTestTimeoutSecs() {
    // Replaces the base class test timeout with the shared distribution test value.
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }

  @Test
  @Description("Poll + Transform JSON to CSV grouping by country  + FTP write error + Email customers without country")
  public void testPollTransformJsonToCsvFtpError() throws Exception {
    // The flow is started through the application's own HTTP endpoint; after that the test only
    // watches the mail server.
    startOrStopFlow("poll-transform-json-to-csv-ftp-flow", "start");
    // Exactly four emails are expected: one for each of the three countries in the subjects below
    // and one for customers with no country.
    Message[] receivedMessages = getReceivedMessagesAndAssertCount(4);

    // findFirst().get() throws if no email has this subject, which fails the test before the
    // assertions run.
    Message messageColombia = Arrays.stream(receivedMessages).filter(subjectValidation("Customers of Argentina that could not be sent to the FTP"))
        .findFirst().get();
    assertNotNull(messageColombia);

    // Only the first recipient is checked.
    assertThat(messageColombia.getAllRecipients()[0].toString(), is("poll.test@mail.example"));
    // The cast requires the content to be an InputStream, otherwise a ClassCastException is
    // thrown. The body must match the expected CSV resource text exactly.
    assertThat(IOUtils.toString((InputStream)messageColombia.getContent()), is(
                                                                               fileContentAsTextFromResource(RESOURCES_MOZART_PATH
                                                                                   + "/expectedOutput/"
                                                                                   + ARGENTINA_CUSTOMERS_EXPECTED_RESULT_CSV)));

    Message messageArgentina = Arrays.stream(receivedMessages).filter(subjectValidation("Customers of Colombia that could not be sent to the FTP"))
        .findFirst().get();
    assertNotNull(messageArgentina);

    assertThat(messageArgentina.getAllRecipients()[0].toString(), is("poll.test@mail.example"));
    assertThat(IOUtils.toString((InputStream)messageArgentina.getContent()), is(
                                                                                fileContentAsTextFromResource(RESOURCES_MOZART_PATH
                                                                                    + "/expectedOutput/"
                                                                                    + COLOMBIA_CUSTOMERS_EXPECTED_RESULT_CSV)));

    Message messageUs = Arrays.stream(receivedMessages).filter(subjectValidation("Customers of US that could not be sent to the FTP"))
        .findFirst().get();
    assertNotNull(messageUs);

    assertThat(messageUs.getAllRecipients()[0].toString(), is("poll.test@mail.example"));
    assertThat(IOUtils.toString((InputStream)messageUs.getContent()), is(
                                                                         fileContentAsTextFromResource(RESOURCES_MOZART_PATH
                                                                             + "/expectedOutput/"
                                                                             + US_CUSTOMERS_EXPECTED_RESULT_CSV)));

    Message messageNoCountry = Arrays.stream(receivedMessages).filter(subjectValidation("Customers with no country"))
        .findFirst().get();
    assertNotNull(messageNoCountry);

    assertThat(messageNoCountry.getAllRecipients()[0].toString(), is("poll.test@mail.example"));
    assertThat(IOUtils.toString((InputStream)messageNoCountry.getContent()), is(
                                                                                fileContentAsTextFromResource(RESOURCES_MOZART_PATH
                                                                                    + "/expectedOutput/"
                                                                                    + NO_COUNTRY_CUSTOMERS_EXPECTED_RESULT_CSV)));
  }

  @Step("Verify received messages")
  private Message[] getReceivedMessagesAndAssertCount(int receivedNumber) {
    // Fails if fewer than receivedNumber emails arrive within the timeout. The exact size check on
    // the next lines then also rejects extra emails.
    assertThat(greenMail.waitForIncomingEmail(EMAIL_WAITING_TIMEOUT, receivedNumber), is(true));
    MimeMessage[] receivedMessages = greenMail.getReceivedMessages();
    assertThat(receivedMessages, arrayWithSize(receivedNumber));
    return receivedMessages;
  }


  // The response is read in full and returned; the IOException is rethrown as an unchecked
  // exception carrying the URL in its message.
  @Step("Execute GET Request")
  private static HttpResponse execute(URI url) {
    try {
      Response response = Get(url).execute();
      return response.returnResponse();
    } catch (IOException e) {
      throw new RuntimeException("Failed to execute " + url);
    }
  }


  // Allure fills the step name placeholders from the method's parameters.
  @Step("{startOrStop} flow: {flowName}")
  private static void startOrStopFlow(String flowName, String startOrStop) throws IOException, URISyntaxException {
    URIBuilder uriBuilder = new URIBuilder();
    URI httpGetWithQueryParams = uriBuilder.setScheme("http")
        .setHost(DEFAULT_HOST)
        .setPort(httpPort)
        .setPath("start-stop-flow")
        .setParameter("flowName", flowName)
        .setParameter("startOrStop", startOrStop)
        .build();

    execute(httpGetWithQueryParams);
  }

  // Called from a static field initializer, which cannot throw checked exceptions, so any failure
  // is logged with its cause and rethrown unchecked. The same pattern is used by the three getters
  // below.
  private static String getSFTPPort() {
    try {
      return String.valueOf(sftpTestHarness.getServerPort());
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP Server Port", e);
      throw new RuntimeException("Couldn't obtain SFTP Server Port");
    }
  }

  // Used as a supplier for workingDirSftp, so it must not throw checked exceptions.
  private static String getSFTPWorkingDir() {
    try {
      return sftpTestHarness.getWorkingDirectory();
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP working directory", e);
      throw new RuntimeException("Couldn't obtain SFTP working directory");
    }
  }

  // Same as getSFTPPort but reads the helper harness, which holds the input directory.
  private static String getSFTPHelperPort() {
    try {
      return String.valueOf(sftpTestHarnessHelper.getServerPort());
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP Server Port", e);
      throw new RuntimeException("Couldn't obtain SFTP Server Port");
    }
  }

  // Supplies workingDirSftpHelper, the directory where setupSftp put the input folder.
  private static String getSFTPHelperWorkingDir() {
    try {
      return sftpTestHarnessHelper.getWorkingDirectory();
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP working directory", e);
      throw new RuntimeException("Couldn't obtain SFTP working directory");
    }
  }

  private static String fileContentAsTextFromResource(String fileName) throws IOException {
    // The resource is resolved through this class, so the paths are relative to the test
    // classpath, for example
    // resources/poll-http-transform-ftp-scenarios/expectedOutput/us_customers_expected_result.csv.
    return getResourceAsString(fileName, PollHTTPTransformFTPScenarioErrorTestCase.class);
  }

  // The match is an exact, case-sensitive equality on the whole subject. A message whose subject
  // throws MessagingException counts as a non-match, so one unreadable message does not abort the
  // search.
  private Predicate<Message> subjectValidation(String notSentEmailSubject) {
    return x -> {
      try {
        return x.getSubject().equals(notSentEmailSubject);
      } catch (MessagingException e) {
        return false;
      }
    };
  }

}
