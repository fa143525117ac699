/*
 * Runs end-to-end scenarios against a standalone runtime that deploys two applications, checking
 * that flows combining HTTP, database, SFTP, email and web-service steps turn known inputs into
 * expected outputs. Static initialization installs both artifacts, reserves ports, starts Derby
 * and builds the deployment. The class rule chain then starts the SFTP harness, then GreenMail,
 * then the deployment, and `setup` seeds SFTP files, database tables and a mail user. Most tests
 * trigger a flow over HTTP, poll the SFTP folder until result files appear, read them back through
 * the application's `sftp-read` endpoint and compare them with JSON, XML or CSV resources.
 */
package com.garletia.mule.distributions.server.integration.scenarios;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static com.garletia.mule.distributions.utils.CsvAssertUtils.assertSimilarCsv;
import static com.garletia.mule.distributions.utils.XmlAssertUtils.assertSimilarXml;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.LONGEST_TIMEOUT_TEST_SECS;
import static java.util.Arrays.asList;
import static net.javacrumbs.jsonunit.JsonMatchers.jsonEquals;
import static org.hamcrest.CoreMatchers.both;
import static org.hamcrest.Matchers.arrayWithSize;
import static org.hamcrest.Matchers.equalToIgnoringWhiteSpace;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.rules.RuleChain.outerRule;
import static org.mule.runtime.core.api.util.IOUtils.getResourceAsUrl;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.garletia.mule.distributions.server.util.HttpUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Step;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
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
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.mule.test.infrastructure.process.rules.MuleDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fixtures are static and shared by every test, so a test sees what earlier tests left behind,
 * such as files in SFTP folders and mail already held by GreenMail.
 */
@Feature("Mozart Use Cases")
@Stories({@Story("HTTP Extension"), @Story("DB Extension"),
          @Story("Transform Message"), @Story("FTP Extension"),
          @Story("Email Extension"), @Story("WSC Extension")})
public class MozartScenariosTestCase extends AbstractMuleTestCase {

  // Used by the helpers that turn a checked failure into a RuntimeException carrying only a
  // message, so the underlying exception is still recorded in the log.
  private static final Logger LOGGER = LoggerFactory.getLogger(MozartScenariosTestCase.class);

  //General
  private static final String DEFAULT_HOST = "localhost";
  // Artifact id of the main application; `BASE_URL` and all helper requests target this one.
  private static final String APPLICATION = "mozart-scenarios";
  // Artifact id of the second application, which listens on its own port, `http.port.wsp`.
  private static final String APPLICATION_WSP = "mozart-scenarios-wsp";
  // Its artifact file name is used both in the `-app` start parameter and to pick the application
  // log attached after each test.
  private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test").setArtifactId(APPLICATION).setVersion("1.0.0").setClassifier("mule-application").build();
  private static final BundleDescriptor applicationWspDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test").setArtifactId(APPLICATION_WSP).setVersion("1.0.0").setClassifier("mule-application").build();
  // Both artifacts are installed while the class is being initialized, before any rule runs, so an
  // install failure surfaces as a class initialization error rather than a test failure.
  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);
  private static final File applicationWspArtifact = MavenTestUtils.installMavenArtifact(APPLICATION_WSP, applicationWspDescriptor);

  //HTTP
  private static final String httpPort = new DynamicPort("http.port").getValue();
  // Separate dynamic port, so the two deployed applications do not compete for the same listener
  // port.
  private static final String httpPortWsp = new DynamicPort("http.port.wsp").getValue();
  private static final String BASE_URL = "http://" + DEFAULT_HOST + ":" + httpPort + "/";

  //Mail - GreenMail
  private static final String EMAIL_HOST = "mule.test.email.host";
  // The mail host can be overridden with the `mule.test.email.host` system property and otherwise
  // falls back to localhost.
  private static final String emailHost = System.getProperty(EMAIL_HOST, DEFAULT_HOST);
  private static final String EMAIL_SERVER_USER = "test.user@mail.example";
  private static final String EMAIL_SERVER_PASSWORD = "password";

  //DB
  private static final int dbPort = new DynamicPort("db.port").getNumber();
  // True when `db.url` is unset or empty; in that case the driver class and URL come from the
  // local Derby server, otherwise from the `db.driver.class` and `db.url` system properties.
  private static final boolean isEmbedded = StringUtils.isEmpty(System.getProperty("db.url"));
  // Derby is started during class initialization whether or not it is used, and it is stopped in
  // `tearDown`.
  private static final DerbyServer database = new DerbyServer(dbPort).start();
  private static final String driverClass = isEmbedded ? database.getDriverClass() : System.getProperty("db.driver.class");
  // Defaults to the simple class name, "MozartScenariosTestCase", when `db.name` is not set; the
  // value is passed to the deployment and used for the Derby URI.
  private static final String db_name = System.getProperty("db.name", MozartScenariosTestCase.class.getSimpleName());
  // When a Derby URI is used, it is later wrapped in double quotes when passed as a start
  // property.
  private static final String db_url = isEmbedded ? database.getUri(db_name) : System.getProperty("db.url");

  //FTP/SFTP
  private static final String connectionName = "sftp";
  private static final String DISTRIBUTIONS_SFTP_HOST = "mule.test.email.host";
  // SFTP host passed to the application as `sftp.host`, defaulting to localhost.
  private static final String sftpHost = System.getProperty(DISTRIBUTIONS_SFTP_HOST, DEFAULT_HOST);

  //ProberUtils
  private static final long PROBER_TIMEOUT = 30000;
  private static final long PROBER_INTERVAL = 1000;

  // Passed as is to the deployment builder's `timeout`.
  private static final int DEPLOY_TIMEOUT = 300;

  // Classpath root for test data; the tests read from its `input/`, `expectedOutput/` and `wsc/`
  // subfolders.
  private static final String RESOURCES_MOZART_PATH = "resources/mozartScenarios";

  //Files exchanged or stored
  private static final String PATIENTS_RESULT_JSON = "patients-result.json";
  private static final String PATIENTS_RESULT_XML = "patients-result.xml";
  private static final String PATIENTS_RESULT_CSV = "patients-result.csv";

  private static final String USERS_RESULT_JSON = "users-result.json";
  private static final String USERS_RESULT_CSV = "users-result.csv";
  private static final String USERS_RESULT_XML = "users-result.xml";

  // Input files uploaded to the SFTP `input` folder by `setupSftp`; the same resources are also
  // posted directly to HTTP listeners.
  private static final String INPUT_PATIENTS_JSON = "patients.json";
  private static final String INPUT_US_500_CSV = "us_500.csv";
  private static final String INPUT_JIRA_TICKETS_XML = "jira-tickets.xml";
  private static final String WSC_INPUT_ECHO_XML = "echo.xml";

  //Error Handling
  private static final String ERROR_HANDLING_APPEND = " - Error Handled";

  private static final String JIRA_TICKETS_RESULT_JSON = "jira-tickets-result.json";
  private static final String JIRA_TICKETS_RESULT_CSV = "jira-tickets-result.csv";

  private static final String PATIENTS_EXPECTED_RESULT_JSON = "patients-expected-response.json";
  private static final String PATIENTS_EXPECTED_RESULT_XML = "patients-expected-response.xml";
  private static final String PATIENTS_EXPECTED_RESULT_CSV = "patients-expected-response.csv";

  private static final String USERS_EXPECTED_RESULT_CSV = "users-expected-response.csv";
  private static final String USERS_EXPECTED_RESULT_JSON = "users-expected-response.json";
  private static final String USERS_EXPECTED_RESULT_XML = "users-expected-response.xml";

  private static final String JIRA_TICKETS_EXPECTED_RESULT_JSON = "jira-tickets-expected-response.json";
  private static final String JIRA_TICKETS_EXPECTED_RESULT_CSV = "jira-tickets-expected-response.csv";

  // Milliseconds `getReceivedMessagesAndAssertCount` waits for the expected number of mails.
  private static final int EMAIL_WAITING_TIMEOUT = 5000;

  // Provides the SFTP server along with its port, working directory and file operations; it is the
  // outermost rule, so it is running before mail and deployment start.
  private static SftpTestHarness sftpTestHarness = new SftpTestHarness();
  // `ServerSetupTest.ALL` starts GreenMail on all its test protocols; only the SMTP port is handed
  // to the application.
  private static final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.ALL);

  // Built and configured during class initialization, while the deployment itself runs as the
  // innermost class rule. The SFTP port is read immediately through `getSFTPPort`, but the SFTP
  // working directory and SMTP port are passed as suppliers, so they are read when the deployment
  // asks for them rather than while this field is built. The `-app` parameter joins the second
  // application's file name and then the main one's with a colon.
  private static MuleDeployment standalone = builderWithDefaultConfig()
      .withApplications(applicationArtifact.getAbsolutePath(), applicationWspArtifact.getAbsolutePath())
      .withProperty("-M-Dhttp.port", httpPort)
      .withProperty("-M-Dhttp.port.wsp", httpPortWsp)
      .withProperty("-M-Ddb.name", db_name)
      .withProperty("-M-Ddb.url", "\"" + db_url + "\"")
      .withProperty("-M-Ddriver.class", driverClass)
      .withProperty("-M-Dsftp.host", sftpHost)
      .withProperty("-M-Dsftp.port", getSFTPPort())
      .withProperty("-M-Dhttp.port.wsp", httpPortWsp)
      .withPropertyUsingLambda("-M-DworkingDirSftp", MozartScenariosTestCase::getSFTPWorkingDir)
      .withProperty("-M-Demail.host", emailHost)
      .withPropertyUsingLambda("-M-Demail.smtp.port", () -> String.valueOf(greenMail.getSmtp().getPort()))
      .withParameters("-app", applicationWspDescriptor.getArtifactFileName() + ":" + applicationDescriptor.getArtifactFileName())
      .timeout(DEPLOY_TIMEOUT)
      .deploy();

  // `RuleChain` starts the SFTP harness, then GreenMail, then the deployment, and stops them in
  // reverse order. This way the application starts only after the servers it connects to are up.
  @ClassRule
  public static TestRule chain = outerRule(sftpTestHarness)
      .around(greenMail)
      .around(standalone);


  // JUnit runs this after all class rules have started, so the application is already deployed and
  // its HTTP endpoints used by `setupDb` can be reached.
  @BeforeClass
  public static void setup() throws Exception {
    setupSftp();
    setupDb();
    setupEmail();
  }

  // Creates the `input` folder before writing into it. The three files written there are the
  // inputs that the FTP-polling flows read.
  private static void setupSftp() throws Exception {
    sftpTestHarness.makeDir("input");
    sftpTestHarness.write("input", INPUT_PATIENTS_JSON, fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON));
    sftpTestHarness.write("input", INPUT_US_500_CSV, fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_US_500_CSV));
    sftpTestHarness.write("input", INPUT_JIRA_TICKETS_XML, fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_JIRA_TICKETS_XML));
  }

  // Both steps are GET requests to application endpoints that must answer 200. `setup` runs first,
  // so the poll table can then be populated before any select flow starts.
  private static void setupDb() throws Exception {
    execute("setup");
    execute("populate-users-poll-table");
  }

  // Registers the account the application authenticates with when it sends mail through
  // GreenMail's SMTP server.
  private static void setupEmail() throws Exception {
    greenMail.setUser(EMAIL_SERVER_USER, EMAIL_SERVER_PASSWORD);
  }

  // Runs before the class rules stop, so the deployment is still up to serve the `clean-db-table`
  // request; Derby is stopped afterwards.
  @AfterClass
  public static void tearDown() throws IOException {
    cleanDbTable("users_poll_select");
    database.stop();
  }

  // Lets each test run up to the longest timeout defined for distribution tests, since each one
  // waits for deployment-side flows and polling.
  @Override
  public int getTestTimeoutSecs() {
    return LONGEST_TIMEOUT_TEST_SECS;
  }

  // Attaches the deployment's properties to the report before each test.
  @Before
  public void attachProperties() {
    standalone.attachProperties();
  }

  // Attaches the server log and both application logs after each test, whether it passed or
  // failed.
  @After
  public void attachLogs() {
    standalone.attachServerLog();
    standalone.attachAppLog(applicationDescriptor.getArtifactFileName());
    standalone.attachAppLog(applicationWspDescriptor.getArtifactFileName());
  }


  // Pattern shared by the poll-driven tests: start a stopped flow through the app, wait until its
  // output file appears on SFTP, stop it, then read the file back through the app and compare it.
  @Test
  @Description("Poll + DB Select + Transform Java to JSON + HTTP Request")
  public void testPollSelectTransformJavaToJsonHttp() throws Exception {

    // The output folder is inside the SFTP harness working directory, which is the same directory
    // passed to the application as `workingDirSftp`.
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/poll-select-transform-java-to-json-http/output/";
    final String resultFilePath = outputFolderPath + USERS_RESULT_JSON;
    final List<String> expectedFilesList = Arrays.asList(USERS_RESULT_JSON);

    // The flow is started only here and stopped once the expected file is seen, so it does not
    // keep running while later tests execute.
    startOrStopFlow("poll-select-transform-java-to-json-http-flow", "start");
    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);
    startOrStopFlow("poll-select-transform-java-to-json-http-flow", "stop");

    // Confirms the file exists directly on the harness before reading it through the application.
    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    // `readPath` returns the application's HTTP response. The check requires status 200, and
    // `jsonEquals` compares the JSON structure, so key order and whitespace in the stored file do
    // not matter.
    assertThat(readPath(resultFilePath), both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + USERS_EXPECTED_RESULT_JSON)))));

  }

  @Test
  @Description("Poll + DB Select + Transform Java to XML + HTTP Request")
  public void testPollSelectTransformJavaToXmlHttp() throws Exception {
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/poll-select-transform-java-to-xml-http/output/";
    final String resultFilePath = outputFolderPath + USERS_RESULT_XML;
    final List<String> expectedFilesList = Arrays.asList(USERS_RESULT_XML);

    startOrStopFlow("poll-select-transform-java-to-xml-http-flow", "start");
    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);
    startOrStopFlow("poll-select-transform-java-to-xml-http-flow", "stop");

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    // The expected resource goes first and the body of the `sftp-read` response second; the
    // response status is not checked in this variant.
    assertSimilarXml(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + USERS_EXPECTED_RESULT_XML),
                     getHttpBodyAsString(readPath(resultFilePath)));
  }

  @Test
  @Description("Poll + DB Select + Transform Java to CSV + HTTP Request")
  public void testPollSelectTransformJavaToCsvHttp() throws Exception {
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/poll-select-transform-java-to-csv-http/output/";
    final String resultFilePath = outputFolderPath + USERS_RESULT_CSV;
    final List<String> expectedFilesList = Arrays.asList(USERS_RESULT_CSV);

    startOrStopFlow("poll-select-transform-java-to-csv-http-flow", "start");
    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);
    startOrStopFlow("poll-select-transform-java-to-csv-http-flow", "stop");

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    // The response is kept in a variable because its entity stream can be read only once: the
    // status is checked on the response and the content is compared as a stream.
    HttpResponse actualCsvHttpResponse = readPath(resultFilePath);

    InputStream actualCsvStream = actualCsvHttpResponse.getEntity().getContent();
    InputStream expectedCsvStream = IOUtils.getResourceAsStream(RESOURCES_MOZART_PATH + "/expectedOutput/" + USERS_EXPECTED_RESULT_CSV,
                                                                MozartScenariosTestCase.class);

    // Status is checked before the CSV comparison consumes the stream.
    assertThat(actualCsvHttpResponse, hasStatusCode(200));
    assertSimilarCsv(actualCsvStream, expectedCsvStream);
  }

  // The flow requests an HTTP API, bulk-inserts the result into the database, selects it back and
  // writes it to SFTP. Only that final file is compared, against the patients JSON resource.
  @Test
  @Description("Poll + HTTP Request + Transform JSON to Java + DB Bulk insert + DB Select + FTP Write")
  public void testPollHttpTransformDatabaseBulkInsertSelectTransformFTP() throws Exception {

    final String outputFolderPath =
        sftpTestHarness.getWorkingDirectory() + "/poll-http-api-transform-json-to-java-db-bulk-insert/output/";
    final String resultFilePath = outputFolderPath + PATIENTS_RESULT_JSON;
    final List<String> expectedFilesList = Arrays.asList(PATIENTS_RESULT_JSON);

    startOrStopFlow("poll-http-api-transform-json-to-java-db-bulk-insert-flow", "start");
    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);
    startOrStopFlow("poll-http-api-transform-json-to-java-db-bulk-insert-flow", "stop");

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    assertThat(readPath(resultFilePath), both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + PATIENTS_EXPECTED_RESULT_JSON)))));
  }

  // Listener-driven tests need no flow start: the POST itself triggers the flow, and its response
  // is ignored. Success is judged only by the file the flow writes.
  @Test
  @Description("HTTP Listener + Transform JSON to XML + FTP Write")
  public void testHttpTransformJsonToXmlFtp() throws Exception {
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/http-transform-json-to-xml-ftp/output/";
    final String resultFilePath = outputFolderPath + PATIENTS_RESULT_XML;
    final List<String> expectedFilesList = Arrays.asList(PATIENTS_RESULT_XML);


    // Posts the patients JSON resource as a file resolved to a filesystem path by
    // `getTestResourcePath`.
    HttpUtils.Post(BASE_URL + "http-transform-json-to-xml-ftp")
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)), ContentType.APPLICATION_JSON)
        .execute();

    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    assertSimilarXml(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + PATIENTS_EXPECTED_RESULT_XML),
                     getHttpBodyAsString(readPath(resultFilePath)));
  }


  // Same trigger as the JSON-to-XML case, but the output is compared as CSV using a stream from
  // the classpath resource.
  @Test
  @Description("HTTP Listener + Transform JSON to CSV + FTP Write")
  public void testHttpTransformJsonToCsvFtp() throws Exception {
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/http-transform-json-to-csv-ftp/output/";
    final String resultFilePath = outputFolderPath + PATIENTS_RESULT_CSV;
    final List<String> expectedFilesList = Arrays.asList(PATIENTS_RESULT_CSV);

    HttpUtils.Post(BASE_URL + "http-transform-json-to-csv-ftp")
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)), ContentType.APPLICATION_JSON)
        .execute();

    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    HttpResponse actualCsvHttpResponse = readPath(resultFilePath);
    assertThat(actualCsvHttpResponse, hasStatusCode(200));
    InputStream actualCsvStream = actualCsvHttpResponse.getEntity().getContent();
    InputStream expectedCsvStream = IOUtils.getResourceAsStream(RESOURCES_MOZART_PATH + "/expectedOutput/" + PATIENTS_EXPECTED_RESULT_CSV,
                                                                MozartScenariosTestCase.class);
    assertSimilarCsv(actualCsvStream, expectedCsvStream);
  }


  // A GET with no body is enough; the flow fetches its own CSV input, converts it and writes the
  // JSON result to SFTP.
  @Test
  @Description("HTTP Listener + HTTP Request + Transform CSV to JSON + FTP Write")
  public void testHttpTransformCsvToJsonFtp() throws Exception {
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/http-transform-csv-to-json-ftp/output/";
    final String resultFilePath = outputFolderPath + USERS_RESULT_JSON;
    final List<String> expectedFilesList = Arrays.asList(USERS_RESULT_JSON);

    HttpUtils.Get(BASE_URL + "http-transform-csv-to-json-ftp").execute();

    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    assertThat(readPath(resultFilePath), both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + USERS_EXPECTED_RESULT_JSON)))));
  }


  // Same GET trigger as the CSV-to-JSON case, with the XML output compared through
  // `assertSimilarXml`.
  @Test
  @Description("HTTP Listener + HTTP Request + Transform CSV to XML + FTP Write")
  public void testHttpTransformCsvToXmlFtp() throws Exception {

    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/http-transform-csv-to-xml-ftp/output/";
    final String resultFilePath = outputFolderPath + USERS_RESULT_XML;
    final List<String> expectedFilesList = Arrays.asList(USERS_RESULT_XML);

    HttpUtils.Get(BASE_URL + "http-transform-csv-to-xml-ftp").execute();

    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    assertSimilarXml(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + USERS_EXPECTED_RESULT_XML),
                     getHttpBodyAsString(readPath(resultFilePath)));
  }

  // Posts the XML tickets resource; the written file must match the expected tickets JSON.
  @Test
  @Description("HTTP Listener + HTTP Request + Transform XML to JSON + FTP Write")
  public void testHttpTransformXmlToJsonFtp() throws Exception {
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/http-transform-xml-to-json-ftp/output/";
    final String resultFilePath = outputFolderPath + JIRA_TICKETS_RESULT_JSON;
    final List<String> expectedFilesList = Arrays.asList(JIRA_TICKETS_RESULT_JSON);

    HttpUtils.Post(BASE_URL + "http-transform-xml-to-json-ftp")
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_JIRA_TICKETS_XML)), ContentType.APPLICATION_JSON)
        .execute();

    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    assertThat(readPath(resultFilePath), both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + JIRA_TICKETS_EXPECTED_RESULT_JSON)))));
  }

  // Same XML input as the previous test, but the converted output is checked as CSV.
  @Test
  @Description("HTTP Listener + HTTP Request + Transform XML to CSV + FTP Write")
  public void testHttpTransformXmlToCsvFtp() throws Exception {
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/http-transform-xml-to-csv-ftp/output/";
    final String resultFilePath = outputFolderPath + JIRA_TICKETS_RESULT_CSV;
    final List<String> expectedFilesList = Arrays.asList(JIRA_TICKETS_RESULT_CSV);

    HttpUtils.Post(BASE_URL + "http-transform-xml-to-csv-ftp")
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_JIRA_TICKETS_XML)), ContentType.APPLICATION_JSON)
        .execute();

    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    HttpResponse actualCsvHttpResponse = readPath(resultFilePath);
    assertThat(actualCsvHttpResponse, hasStatusCode(200));
    InputStream actualCsvStream = actualCsvHttpResponse.getEntity().getContent();
    InputStream expectedCsvStream = IOUtils.getResourceAsStream(RESOURCES_MOZART_PATH + "/expectedOutput/" + JIRA_TICKETS_EXPECTED_RESULT_CSV,
                                                                MozartScenariosTestCase.class);
    assertSimilarCsv(actualCsvStream, expectedCsvStream);
  }

  // Waits for the seeded input files first, since the flow lists that folder. The results are
  // compared with the original input resources rather than expected-output ones, so the flow must
  // carry the file contents over unchanged.
  @Test
  @Description("Poll + FTP LIST + Transform JSON to XML + FTP Write")
  public void testPollFtpListTransformJsonToXmlFtp() throws Exception {

    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/poll-ftp-list-transform-json-to-xml-ftp/output/";
    final String resultFilePathJson = outputFolderPath + PATIENTS_RESULT_JSON;
    final String resultFilePathCsv = outputFolderPath + USERS_RESULT_CSV;
    final List<String> inputFilesList = Arrays.asList(INPUT_PATIENTS_JSON, INPUT_US_500_CSV);
    final List<String> expectedFilesList = Arrays.asList(PATIENTS_RESULT_JSON, USERS_RESULT_CSV);

    // `input` is the folder name used by `setupSftp`.
    pollingProbeThatFilesArePresentInFolder("input", inputFilesList);

    startOrStopFlow("poll-ftp-list-transform-json-to-xml-ftp-flow", "start");
    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);
    startOrStopFlow("poll-ftp-list-transform-json-to-xml-ftp-flow", "stop");

    // Read before the existence checks; the order makes no difference because reading through the
    // app does not change the file.
    HttpResponse actualCsvHttpResponse = readPath(resultFilePathCsv);

    assertThat(sftpTestHarness.fileExists(resultFilePathJson), is(true));
    assertThat(sftpTestHarness.fileExists(resultFilePathCsv), is(true));

    assertThat(readPath(resultFilePathJson), both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)))));

    assertThat(actualCsvHttpResponse, hasStatusCode(200));
    InputStream actualCsvStream = actualCsvHttpResponse.getEntity().getContent();
    InputStream expectedCsvStream = IOUtils.getResourceAsStream(RESOURCES_MOZART_PATH + "/input/" + INPUT_US_500_CSV,
                                                                MozartScenariosTestCase.class);

    assertSimilarCsv(actualCsvStream, expectedCsvStream);
  }

  // The flow reads the CSV from SFTP, bulk-inserts it and writes a users JSON file. That file must
  // match the same expected users JSON that the poll-select JSON test uses.
  @Test
  @Description("Poll + FTP Read + Logger + Transform CSV to Java + DB Bulk insert")
  public void testPollFtpLoggerTransformCsvToJavaBulkInsert() throws Exception {

    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/poll-ftp-logger-transform-csv-to-java-bulk-insert/output/";
    final String resultFilePath = outputFolderPath + USERS_RESULT_JSON;
    final List<String> expectedFilesList = Arrays.asList(USERS_RESULT_JSON);

    startOrStopFlow("poll-ftp-logger-transform-csv-to-java-bulk-insert-flow", "start");
    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);
    startOrStopFlow("poll-ftp-logger-transform-csv-to-java-bulk-insert-flow", "stop");

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    assertThat(readPath(resultFilePath), both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/expectedOutput/" + USERS_EXPECTED_RESULT_JSON)))));
  }

  // Checks both the mail that is sent and, afterwards, that the file used as an attachment is
  // still written to SFTP with its full content.
  @Test
  @Description("Http + Ftp + Email + With Text attachments, one text plain and the other binary. Finally write the FTP file to see it wasn't consumed by Email SMTP")
  public void testHttpFtpEmailWithTextAttachments() throws Exception {
    // GreenMail keeps every message it receives for the whole class run, so this exact count holds
    // only while no earlier test in the run has sent mail.
    final int mailsNumber = 1;
    HttpUtils.Post(BASE_URL + "http-ftp-email-with-text-attachments")
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)), ContentType.APPLICATION_JSON)
        .execute();

    final Message[] messages = getReceivedMessagesAndAssertCount(mailsNumber);

    assertThat(messages[0].getSubject(), is("Email with attachments"));
    assertThat(messages[0].getAllRecipients()[0].toString(), is("scenario.recipient@mail.example"));

    // The message must be multipart; the cast fails if the application sent a plain text body.
    final Multipart content = (Multipart) messages[0].getContent();

    // Three parts are expected: the text body at index 0, a plain-text attachment at index 1 and a
    // binary attachment at index 2.
    assertThat(content.getCount(), is(3));

    final Object body = content.getBodyPart(0).getContent();

    // Trimmed because the body may carry trailing line breaks from MIME encoding.
    assertThat(body.toString().trim(), is("Email Content"));

    // For the plain-text attachment `getContent` must yield a String, so the cast also checks that
    // part's content type.
    final String textAttachment = (String) content.getBodyPart(1).getContent();
    assertThat(textAttachment, is("text_attachment_1_content"));

    // The binary attachment's content is an InputStream from its DataHandler, so it is converted
    // to text before comparing.
    final String streamAttachment = IOUtils.toString((InputStream) content.getBodyPart(2).getDataHandler().getContent());
    assertThat(streamAttachment, is("text_attachment_2_content"));

    // The file sent as an email attachment must still be written and readable through FTP.
    final String outputFolderPath = sftpTestHarness.getWorkingDirectory() + "/ftp-send-email-text-attachments/output/";
    final String resultFilePath = outputFolderPath + INPUT_PATIENTS_JSON;
    final List<String> expectedFilesList = Arrays.asList(INPUT_PATIENTS_JSON);

    // The output file may arrive after the mail, so it is polled for instead of checked once.
    pollingProbeThatFilesArePresentInFolder(outputFolderPath, expectedFilesList);

    assertThat(sftpTestHarness.fileExists(resultFilePath), is(true));

    assertThat(readPath(resultFilePath), both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)))));
  }

  // Same trigger style as the text-attachment test, but the attachment at index 1 is expected to
  // hold the posted patients JSON, compared by structure.
  @Test
  @Ignore("MULE-12443")
  @Description("Http + Ftp + Email + With Json Attachment")
  public void testHttpFtpEmailWithJsonAttachment() throws Exception {
    final int mailsNumber = 1;
    HttpUtils.Post(BASE_URL + "http-ftp-email-read-with-json-attachments")
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)), ContentType.APPLICATION_JSON)
        .execute();

    Message[] messages = getReceivedMessagesAndAssertCount(mailsNumber);

    assertThat(messages[0].getSubject(), is("Email with attachments"));
    assertThat(messages[0].getAllRecipients()[0].toString(), is("scenario.recipient@mail.example"));

    final Multipart content = (Multipart) messages[0].getContent();

    assertThat(content.getCount(), is(3));

    final Object body = content.getBodyPart(0).getContent();

    assertThat(body.toString().trim(), is("Email Content"));

    final String jsonAttachment = IOUtils.toString((InputStream) content.getBodyPart(1).getDataHandler().getContent());
    assertThat(jsonAttachment, jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)));
  }

  // Expects two mails. Each one has two parts: a body and an attachment whose expected form
  // depends on its content type.
  @Test
  @Ignore("MULE-12443")
  @Description("FtpListForEachChoiceEmailWithDifferentTypesAttachments")
  public void testFtpListForEachChoiceEmailWithDifferentTypesAttachments() throws Exception {
    final int mailsNumber = 2;

    HttpUtils.Post(BASE_URL + "ftp-list-foreach-choice-email-with-different-types-attachments-ftp")
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)), ContentType.APPLICATION_JSON)
        .execute();

    Message[] messages = getReceivedMessagesAndAssertCount(mailsNumber);

    // Every received message must satisfy all the checks, since the count was already fixed at
    // two.
    for (Message message : messages) {
      final Multipart content = (Multipart) message.getContent();
      assertThat(content.getCount(), is(is(2)));
      assertThat(message.getSubject(), is("Email with attachments"));
      assertThat(message.getAllRecipients()[0].toString(), is("scenario.recipient@mail.example"));

      final Object body = content.getBodyPart(0).getContent();

      assertThat(body.toString().trim(), is("Email Content"));

      final String attachment = IOUtils.toString((InputStream) content.getBodyPart(1).getDataHandler().getContent());
      // JSON attachments are compared structurally. Any other type must match the same patients
      // text once whitespace is ignored.
      if (content.getBodyPart(1).getContentType().contains("json")) {
        assertThat(attachment, jsonEquals(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)));
      } else {
        assertThat(attachment, equalToIgnoringWhiteSpace(fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/input/" + INPUT_PATIENTS_JSON)));
      }

    }

  }

  // Web-service tests call endpoints that invoke a SOAP service through WSC and compare the XML
  // reply with the `wsc/echo-response.xml` resource.
  @Test
  @Ignore("EE-7463")
  @Description("Test with WSC without using security and setting the body with an inline Transformation.")
  public void testHttpWithWscWithoutSecurity() throws Exception {
    String url = BASE_URL + "test-http-wsc";
    HttpResponse response = Request.Get(url).execute().returnResponse();

    assertThat(response, hasStatusCode(200));
    assertSimilarXml(IOUtils.getResourceAsString(RESOURCES_MOZART_PATH + "/wsc/echo-response.xml", this.getClass()), getHttpBodyAsString(response));
  }

  @Test
  @Ignore("EE-7463")
  @Description("Test Http listener receiving the body for the WSC and then sending a ws request to a CXF server using Username Token Security with password type digest.")
  public void testSendingBodyInPostHttpWithWscWithSecurityUsernameTokenDigest() throws Exception {
    // Posts the SOAP body from `wsc/echo.xml` as plain text; the listener passes it on to the
    // consumer with digest username-token security.
    String url = BASE_URL + "test-http-wsc-usernameTokenDigest";
    HttpResponse response = Request.Post(url)
        .bodyString(IOUtils.getResourceAsString(RESOURCES_MOZART_PATH + "/wsc/echo.xml", this.getClass()), ContentType.DEFAULT_TEXT)
        .execute()
        .returnResponse();

    assertThat(response, hasStatusCode(200));
    assertSimilarXml(IOUtils.getResourceAsString(RESOURCES_MOZART_PATH + "/wsc/echo-response.xml", this.getClass()), getHttpBodyAsString(response));
  }

  @Test
  @Ignore("EE-7463")
  @Description("Test Http listener + Transform + WSC sending request to a CXF server using Username Token Security with password type text.")
  public void testHttpWithWscWithSecurityUsernameTokenText() throws Exception {
    // Same request as the digest case, but sent to the endpoint configured for text-password
    // username tokens.
    String url = BASE_URL + "test-http-wsc-usernameTokenText";
    HttpResponse response = Request.Post(url)
        .bodyString(IOUtils.getResourceAsString(RESOURCES_MOZART_PATH + "/wsc/echo.xml", this.getClass()), ContentType.DEFAULT_TEXT)
        .execute()
        .returnResponse();

    assertThat(response, hasStatusCode(200));
    assertSimilarXml(IOUtils.getResourceAsString(RESOURCES_MOZART_PATH + "/wsc/echo-response.xml", this.getClass()), getHttpBodyAsString(response));
  }

  @Test
  @Ignore("EE-7463")
  @Description("Test WSC error handling inside a choice using error type: WSC:BAD_REQUEST")
  public void testWscErrorHandlingWithErrorContinueAndWscBadRequest() throws Exception {
    // The expected body is the consumer's error message followed by `ERROR_HANDLING_APPEND`, which
    // the handler adds.
    String BAD_REQUEST_ERROR_MESSAGE = "Cannot build default body request for operation [echo], it requires input parameters" + ERROR_HANDLING_APPEND;
    String url_bad_request = BASE_URL + "test-http-wsc-usernameTokenDigest-InvalidCredsDigest";
    // The `error_expected` header picks the error branch. Status 200 is expected because this
    // error is handled and the flow continues normally.
    HttpResponse response_bad_request = Request.Get(url_bad_request).addHeader("error_expected", "bad_request").execute().returnResponse();

    assertThat(response_bad_request, both(hasStatusCode(200))
        .and(HttpResponseContentStringMatcher.body(is(BAD_REQUEST_ERROR_MESSAGE))));

  }

  @Test
  @Ignore("EE-7463")
  @Description("Test WSC error handling inside a choice using error type: SOAP_FAULT")
  public void testWscErrorHandlingWithErrorPropagateAndErrorTypeWscSoapFault() throws Exception {
    // Same endpoint as the bad-request case. The `unauthorised` header value selects the SOAP
    // fault path, where the error propagates and the response is 500.
    String UNAUTHORIZED_ERROR_MESSAGE = "The security token could not be authenticated or authorized" + ERROR_HANDLING_APPEND;
    String url_unauthorized = BASE_URL + "test-http-wsc-usernameTokenDigest-InvalidCredsDigest";
    HttpResponse response_unauthorized = Request.Get(url_unauthorized).addHeader("error_expected", "unauthorised").execute().returnResponse();

    assertThat(response_unauthorized, both(hasStatusCode(500))
        .and(HttpResponseContentStringMatcher.body(is(UNAUTHORIZED_ERROR_MESSAGE))));
  }

  @Test
  @Ignore("EE-7463")
  @Description("Ftp read + Transform to XML + WS Consume with Security")
  public void testFtpTransformWscWithSecurity() throws Exception {
    // Creates the parent folder before the child, then writes `echo.xml` as the input the flow
    // reads from SFTP.
    sftpTestHarness.makeDir("testFtpTransformWscWithSecurity");
    sftpTestHarness.makeDir("testFtpTransformWscWithSecurity/input");
    sftpTestHarness.write("testFtpTransformWscWithSecurity/input", WSC_INPUT_ECHO_XML,
                          fileContentAsTextFromResource(RESOURCES_MOZART_PATH + "/wsc/" + WSC_INPUT_ECHO_XML));

    final String inputFolderPath = sftpTestHarness.getWorkingDirectory() + "/testFtpTransformWscWithSecurity/input/";
    final String inputFilePath = inputFolderPath + WSC_INPUT_ECHO_XML;
    final List<String> inputFilesList = Arrays.asList(WSC_INPUT_ECHO_XML);
    pollingProbeThatFilesArePresentInFolder(inputFilePath, inputFilesList);

    // The `wsc_operation` header tells the flow which service operation to call with the file
    // content.
    String url = BASE_URL + "test-http-ftp-wsc-usernameTokenDigest";
    HttpResponse response = Request.Get(url).addHeader("wsc_operation", "echo").execute().returnResponse();

    assertThat(response, hasStatusCode(200));
    assertSimilarXml(IOUtils.getResourceAsString(RESOURCES_MOZART_PATH + "/wsc/echo-response.xml", this.getClass()), getHttpBodyAsString(response));
  }

  @Test
  @Ignore("EE-7463")
  @Description("HTTP Listener + Transform to XML + WS Consume + FTP Write + FTP Read")
  public void testHttpTransformPayloadToXMLWscWithSecurityThenWriteAndReadWithFtp() throws Exception {
    // The flow downloads an attachment through WSC, writes it to SFTP and reads it back. The
    // response body must match `downloadAttachment-response.xml`.
    String url = BASE_URL + "test-http-transform-wsc-download-attachment-ftp-write-ftp-read";
    HttpResponse response = HttpUtils.Get(url).execute().returnResponse();

    assertThat(response, hasStatusCode(200));
    assertSimilarXml(IOUtils.getResourceAsString(RESOURCES_MOZART_PATH + "/wsc/downloadAttachment-response.xml", this.getClass()), getHttpBodyAsString(response));
  }

  // Waits up to `EMAIL_WAITING_TIMEOUT` for at least the given number of mails, then requires
  // exactly that many in total. For example, with 1 expected and 2 stored, the wait succeeds but
  // the size check fails.
  @Step("Verify number of received messages")
  private Message[] getReceivedMessagesAndAssertCount(int receivedNumber) {
    assertThat(greenMail.waitForIncomingEmail(EMAIL_WAITING_TIMEOUT, receivedNumber), is(true));
    final MimeMessage[] receivedMessages = greenMail.getReceivedMessages();
    assertThat(receivedMessages, arrayWithSize(receivedNumber));
    return receivedMessages;
  }

  // Calls the application's `start-stop-flow` endpoint, for example
  // "start-stop-flow?flowName=f&startOrStop=start". The response is not checked, so a failed start
  // only shows up later when the file poll times out.
  @Step("{startOrStop} flow: {flowName}")
  private void startOrStopFlow(String flowName, String startOrStop) throws IOException {
    getHttpResponseWithQueryParams("start-stop-flow", "flowName=" + flowName + "&startOrStop=" + startOrStop);
  }

  // Reads a file through the application, not the harness. The response status and body therefore
  // reflect what the deployed SFTP configuration can see at that absolute path.
  private HttpResponse readPath(String path) throws IOException {
    return getHttpResponseWithQueryParams("sftp-read", "path=" + path);
  }

  // Adds "?" and the query only when one is given, so a null `queryParams` yields just `BASE_URL`
  // plus the path. Query values are appended exactly as passed.
  @Step("Execute GET Request")
  private HttpResponse getHttpResponseWithQueryParams(String path, String queryParams) throws IOException {
    String url = BASE_URL + path + (queryParams == null ? "" : "?" + queryParams);
    return HttpUtils.Get(url).execute().returnResponse();
  }

  // Each probe lists the folder on the SFTP server. When expected files are missing it throws an
  // AssertionError describing both lists, and that message is what a timeout failure reports.
  @Step("Verify that files are present in folder")
  private void pollingProbeThatFilesArePresentInFolder(String folderPath, List<String> expectedFiles) {
    Prober prober = new PollingProber(PROBER_TIMEOUT, PROBER_INTERVAL);
    prober.check(new JUnitProbe() {
      @Override
      protected boolean test() throws Exception {
        List<String> fileList = getFileListFromServer(folderPath);
        // `containsAll` ignores order and extra files, so leftovers from earlier runs in the same
        // folder do not fail the check.
        if (fileList.containsAll(expectedFiles))
          return true;
        throw new AssertionError("The expected files (" + expectedFiles.toString() + ") are different to the files in the folder path '" + folderPath + "' (" + fileList.toString() + ")");
      }
    });
  }

  // Wraps the harness's file-name array in a fixed-size list so `containsAll` can be used on it.
  private List<String> getFileListFromServer(String folderPath) throws Exception {
    return asList(sftpTestHarness.getFileList(folderPath));
  }

  // Static so that `setupDb` and `cleanDbTable` can use it outside a test instance. It requires
  // status 200 and returns the body as text; an IOException becomes a RuntimeException naming the
  // URL.
  @Step("Execute GET Request")
  private static String execute(String path) {
    String url = BASE_URL + path;
    try {
      HttpResponse response = HttpUtils.Get(url).execute().returnResponse();
      Assert.assertThat(response, hasStatusCode(200));
      return IOUtils.toString(response.getEntity().getContent());
    } catch (IOException e) {
      throw new RuntimeException("Failed to execute " + url);
    }
  }

  // The table name goes straight into the query string of the `clean-db-table` endpoint.
  @Step("Clean DB Table")
  private static void cleanDbTable(String tableName) {
    execute("clean-db-table?table_name=" + tableName);
  }


  // Called while `standalone` is being built during class initialization, so the harness must
  // already report its port at that point. Any failure is logged and rethrown unchecked, because a
  // checked exception cannot escape a field initializer.
  private static String getSFTPPort() {
    try {
      return String.valueOf(sftpTestHarness.getServerPort());
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP Server Port", e);
      throw new RuntimeException("Couldn't obtain SFTP Server Port");
    }
  }

  // Passed to the deployment builder as a method reference and evaluated when the deployment reads
  // it; failures are logged and turned into a RuntimeException.
  private static String getSFTPWorkingDir() {
    try {
      return sftpTestHarness.getWorkingDirectory();
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP working directory", e);
      throw new RuntimeException("Couldn't obtain SFTP working directory");
    }
  }

  // Loads a classpath resource relative to this class as a string; all expected outputs and inputs
  // compared as text come through here.
  private static String fileContentAsTextFromResource(String fileName) throws IOException {
    return IOUtils.getResourceAsString(fileName, MozartScenariosTestCase.class);
  }

  // Converts the resource URL to a filesystem path, because `bodyFile` needs a File. This works
  // only when the resource sits on disk as a file URL, and any failure is logged and rethrown
  // unchecked.
  private String getTestResourcePath(String fileName) {
    try {
      return new File(getResourceAsUrl(fileName, MozartScenariosTestCase.class).toURI()).getPath();
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain '" + fileName + "' test Resource Path working directory", e);
      throw new RuntimeException("Couldn't obtain '" + fileName + "' test Resource Path working directory");
    }
  }

  // Reads the whole entity stream as a string, which consumes it, so each response can be read
  // this way only once.
  private String getHttpBodyAsString(HttpResponse httpResponse) throws IOException {
    return IOUtils.toString(httpResponse.getEntity().getContent());

  }

}
