/*
 * Deploys a packaged Mule application into a standalone runtime next to an embedded SFTP server,
 * then drives the application's HTTP endpoints and checks what comes back. The class rule chain
 * applies the SFTP harness outside the deployment. JUnit runs @BeforeClass inside the class rules,
 * so the input files are seeded once the server and application are up. Tests send GET requests
 * and compare the results with expected resources: exact text for CSV, XML similarity, and
 * semantic JSON equality. Output files are found by polling SFTP folders through the harness and
 * are read back through the application's own sftp-read endpoint.
 */
package com.garletia.mule.distributions.server;

import static java.util.Arrays.asList;
import static net.javacrumbs.jsonunit.JsonMatchers.jsonEquals;
import static org.hamcrest.CoreMatchers.both;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.distributions.utils.XmlAssertUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Step;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.MuleDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Feature("Integration Tests")
@Stories({@Story("HTTP Extension"), @Story("FTP Extension"), @Story("Transform Message"), })
public class HttpRequesterTestCase extends AbstractMuleTestCase {

  // Used by the static helpers to record the underlying cause before they rethrow an unchecked
  // exception.
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequesterTestCase.class);
  private static final String APPLICATION = "http-extension-requester";
  // Its artifact file name is also used after each test to pick which application log to attach.
  private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(APPLICATION)
      .setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();
  // Resolved when the class loads; only its absolute path is passed to the deployment below.
  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);

  // Each dynamic port is read once in static initialization. The same value is passed to the
  // runtime as a -M-D property and used to build request URLs, so the two always agree.
  private static final String httpPort = new DynamicPort("http.port").getValue();
  private static final String httpsPort = new DynamicPort("https.port").getValue();
  // Already ends in a slash, so paths appended to it need no leading separator.
  private static final String BASE_URL = "http://localhost:" + httpPort + "/";

  private static final String DB_NAME = "my_db";

  private static final String connectionName = "sftp";
  // Milliseconds for the polling prober; with the 100 ms interval used below, a folder is checked
  // roughly 100 times before failing.
  private static final long PROBER_TIMEOUT = 10000;
  private static final int DEPLOY_TIMEOUT = 180;
  private static final String DISTRIBUTIONS_SFTP_HOST = "mule.distributions.sftp.host";
  private static final String DEFAULT_FTP_HOST = "localhost";
  // The SFTP host handed to the application can be overridden with a JVM system property and falls
  // back to localhost.
  private static final String sftp_host = System.getProperty(DISTRIBUTIONS_SFTP_HOST, DEFAULT_FTP_HOST);
  // Relative path, resolved later as a classpath resource against this class rather than as a
  // filesystem path.
  private static final String RESOURCES_HTTP_REQUESTER_PATH =
      Paths.get("artifacts", "http-extension-requester", "src", "main", "resources").toString();
  private static final String RESOURCES_HTTP_REQUESTER_PATH_INPUT = RESOURCES_HTTP_REQUESTER_PATH + "/input/";
  private static final String RESOURCES_HTTP_REQUESTER_PATH_EXPECTED = RESOURCES_HTTP_REQUESTER_PATH + "/expected/";
  private static final String JIRA_TICKETS_EXPECTED_RESULT_XML = "jira-tickets-expected-response.xml";
  private static final String JIRA_TICKETS_EXPECTED_RESULT_XML_5MB = "jira-tickets-complete-expected-response.xml";
  private static final String JIRA_TICKETS_EXPECTED_RESULT_JSON = "issues-list-expected-response.json";
  private static final String JIRA_TICKETS_EXPECTED_RESULT_JSON_5MB = "issues-list-complete-expected-response.json";
  private static final String USERS_EXPECTED_RESULT_JSON = "users-expected-response.json";
  private static final String INPUT_PATIENTS_JSON = "patients.json";
  private static final String INPUT_BINARY_FILE = "http-test-module.jar";
  private static final String INPUT_US_500_CSV = "us_500.csv";
  private static final String INPUT_JIRA_TICKETS_XML = "jira-tickets.xml";
  private static final String INPUT_JIRA_TICKETS_XML_5MB = "jira-tickets-complete.xml";
  private static final String INPUT_JIRA_TICKETS_JSON = "issues-list.json";
  private static final String INPUT_JIRA_TICKETS_JSON_5MB = "issues-list-complete.json";

  // Shared by the rule chain, the input seeding, the folder polling and the property lookups used
  // during deployment.
  private static SftpTestHarness sftpTestHarness = new SftpTestHarness();

  // Built during static initialization. getSFTPPort() is called right away, so the harness must
  // already report a port then. The working directory is passed as a method reference instead of a
  // value.
  public static MuleDeployment standalone =
      AbstractEeAppControl.builderWithDefaultConfig()
          .withApplications(applicationArtifact.getAbsolutePath())
          .withProperty("-M-Dhttp.port", httpPort)
          .withProperty("-M-Dhttps.port", httpsPort)
          .withProperty("-M-Ddb.name", DB_NAME)
          .withProperty("-M-Dsftp.host", sftp_host)
          .withProperty("-M-Dsftp.port", getSFTPPort())
          .withPropertyUsingLambda("-M-DworkingDirSftp", HttpRequesterTestCase::getSFTPWorkingDir)
          .timeout(DEPLOY_TIMEOUT)
          .deploy();

  // The outer rule wraps the deployment, so the SFTP harness is applied before the application is
  // deployed and released after it.
  @ClassRule
  public static TestRule chain = RuleChain.outerRule(sftpTestHarness)
      .around(standalone);

  @BeforeClass
  public static void setup() throws Exception {
    // Creates the folder named input that the for-each test later polls for the five seeded files.
    sftpTestHarness.makeDir("input");
    sftpTestHarness
        .write("input", INPUT_US_500_CSV, fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_INPUT + INPUT_US_500_CSV));
    sftpTestHarness
        .write("input", INPUT_JIRA_TICKETS_JSON, fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_INPUT
            + INPUT_JIRA_TICKETS_JSON));
    sftpTestHarness.write("input", INPUT_JIRA_TICKETS_JSON_5MB,
                          fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_INPUT + INPUT_JIRA_TICKETS_JSON_5MB));
    sftpTestHarness.write("input", INPUT_JIRA_TICKETS_XML,
                          fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_INPUT + INPUT_JIRA_TICKETS_XML));
    sftpTestHarness
        .write("input", INPUT_BINARY_FILE, fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_INPUT + INPUT_BINARY_FILE));
  }

  // Runs before each test and attaches the runtime properties to the test report.
  @Before
  public void attachProperties() {
    standalone.attachProperties();
  }

  @After
  public void attachLogs() {
    // Runs after each test and attaches the server log and this application's log, so failures
    // carry their logs.
    standalone.attachServerLog();
    standalone.attachAppLog(applicationDescriptor.getArtifactFileName());
  }

  @Test
  @Description("Test doing a request with Https and Basic Auth obtaining a relative complex JSON of 17K lines. Then doing the same transformation to an XML in a variable and the paylaod")
  public void testHttpsWithBasicAuthObtainingJsonAndThenApplyingTransform() throws Exception {
    // The file query parameter selects which seeded input the flow reads; here it is the small
    // JSON file, compared below against its matching expected XML.
    HttpResponse httpResponse = HttpUtils.Get(BASE_URL + "/" + "https-basic-auth-json-to-xml-initial"
        + "?file=" + INPUT_JIRA_TICKETS_JSON)
        .execute()
        .returnResponse();

    assertThat(httpResponse, HttpResponseStatusCodeMatcher.hasStatusCode(HttpStatus.SC_OK));
    // Compared for XML similarity rather than exact string equality.
    XmlAssertUtils.assertSimilarXml(fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_EXPECTED
        + JIRA_TICKETS_EXPECTED_RESULT_XML),
                                    getHttpBodyAsString(httpResponse));
  }

  @Test
  @Description("Test doing a request with Https and Basic Auth obtaining a relative complex JSON of 5mb and 120K lines. Then doing the same transformation to an XML in a variable and the paylaod")
  public void testHttpsWithBasicAuthObtainingJsonAndThenApplyingTransformWith5mbInput() throws Exception {
    // Same flow as the previous test, but it selects the large JSON input and its own expected
    // XML.
    HttpResponse httpResponse = HttpUtils.Get(BASE_URL + "/" + "https-basic-auth-json-to-xml-initial"
        + "?file=" + INPUT_JIRA_TICKETS_JSON_5MB)
        .execute()
        .returnResponse();

    assertThat(httpResponse, HttpResponseStatusCodeMatcher.hasStatusCode(HttpStatus.SC_OK));
    XmlAssertUtils.assertSimilarXml(fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_EXPECTED
        + JIRA_TICKETS_EXPECTED_RESULT_XML_5MB),
                                    getHttpBodyAsString(httpResponse));
  }

  @Test
  @Description("Test doing a request with Https and Basic Auth using wrong credentials")
  public void testHttpsWithBasicAuthWithWrongCredentialsReturnsUnauthorized()
      throws Exception {
    // The application is expected to surface the requester's 401 as a 500. The body must match
    // exactly, and it embeds the HTTPS port, so it depends on the dynamic port value.
    HttpResponse httpResponse = HttpUtils.Get(BASE_URL + "/" + "https-basic-auth-wrong-pass").execute().returnResponse();
    assertThat(httpResponse, both(HttpResponseStatusCodeMatcher.hasStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR))
        .and(HttpResponseContentStringMatcher.body(is("HTTP GET on resource 'https://localhost:" + httpsPort
            + "/https-basic-auth-json-to-xml-listener' failed: unauthorized (401)."))));
  }

  @Test
  @Description("Test doing a request with Https and Basic Auth using wrong credentials handling the Unauthorized error setting the status code to 200 and returning a modified payload")
  public void testHttpsWithBasicAuthWithWrongCredentialsReturnsOkWithErrorHandling()
      throws Exception {
    // Calls the flow whose error handler catches the unauthorized error and answers 200 with a
    // fixed body.
    HttpResponse httpResponse =
        HttpUtils.Get(BASE_URL + "/" + "https-basic-auth-wrong-pass-with-error-handling").execute().returnResponse();
    assertThat(httpResponse, both(HttpResponseStatusCodeMatcher.hasStatusCode(HttpStatus.SC_OK))
        .and(HttpResponseContentStringMatcher.body(is("401 Unauthorized Error Handled"))));
  }

  @Test
  @Description("Test sending a request inside a for each obtaining different types of files and then sending them to a FTP and returning them as a response in the HTTP listener")
  public void testHttpForEachWithDifferentKindOfPayloads() throws Exception {
    // Both output folders sit under the harness working directory: one written by the requester
    // side and one by the listener side.
    final String outputFolderPathRequester = sftpTestHarness.getWorkingDirectory() + "/http-for-each/output-requester/";
    final String outputFolderPathListener = sftpTestHarness.getWorkingDirectory() + "/http-for-each/output-listener/";
    List<String> inputFilesList = asList(INPUT_BINARY_FILE, INPUT_US_500_CSV, INPUT_JIRA_TICKETS_XML, INPUT_JIRA_TICKETS_JSON,
                                         INPUT_JIRA_TICKETS_JSON_5MB);
    List<String> expectedFilesList = asList(INPUT_BINARY_FILE, INPUT_US_500_CSV, INPUT_JIRA_TICKETS_XML, INPUT_JIRA_TICKETS_JSON,
                                            INPUT_JIRA_TICKETS_JSON_5MB);
    // Waits until every seeded input is visible before the flow is triggered.
    pollingProbeThatFilesArePresentInFolder("input", inputFilesList);

    HttpResponse httpResponse = HttpUtils.Get(BASE_URL + "/" + "https-for-each-initial").execute().returnResponse();

    assertThat(httpResponse.getStatusLine().getStatusCode(), equalTo(HttpStatus.SC_OK));
    // Both output folders must hold all five files. Only the requester-side copies are then read
    // and compared.
    pollingProbeThatFilesArePresentInFolder(outputFolderPathRequester, expectedFilesList);
    pollingProbeThatFilesArePresentInFolder(outputFolderPathListener, expectedFilesList);

    // Read back through the application's sftp-read endpoint, so the response body is the file
    // content.
    HttpResponse actualCsvFile = readPath(outputFolderPathRequester + INPUT_US_500_CSV);
    String expectedCsvFile = fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_INPUT + INPUT_US_500_CSV);

    String actualXmlFile = getHttpBodyAsString(readPath(outputFolderPathRequester + INPUT_JIRA_TICKETS_XML));
    // The small XML input is compared against the expected XML that matches it.
    String expectedXmlFile =
        fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_EXPECTED + JIRA_TICKETS_EXPECTED_RESULT_XML);

    // Both JSON outputs are compared with JsonUnit's jsonEquals, so formatting and key order
    // differences do not fail the test.
    HttpResponse actualJsonFile = readPath(outputFolderPathRequester + INPUT_JIRA_TICKETS_JSON);
    String expectedJsonFile =
        fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_EXPECTED + JIRA_TICKETS_EXPECTED_RESULT_JSON);
    HttpResponse actualJsonFile5mb = readPath(outputFolderPathRequester + INPUT_JIRA_TICKETS_JSON_5MB);
    String expectedJsonFile5mb =
        fileContentAsTextFromResource(RESOURCES_HTTP_REQUESTER_PATH_EXPECTED + JIRA_TICKETS_EXPECTED_RESULT_JSON_5MB);

    //Assert CSV
    assertThat(actualCsvFile, HttpResponseContentStringMatcher.body(is(expectedCsvFile)));
    //Assert XML
    XmlAssertUtils.assertSimilarXml(expectedXmlFile, actualXmlFile);
    //Assert JSON
    assertThat(actualJsonFile, HttpResponseContentStringMatcher.body(jsonEquals(expectedJsonFile)));
    assertThat(actualJsonFile5mb, HttpResponseContentStringMatcher.body(jsonEquals(expectedJsonFile5mb)));
  }

  @Step("{startOrStop} flow: {flowName}")
  private void startOrStopFlow(String flowName, String startOrStop) throws IOException {
    // The response is not returned, so this helper only triggers the start or stop request.
    getHttpResponseWithQueryParams("start-stop-flow", "flowName=" + flowName + "&startOrStop=" + startOrStop);
  }

  private HttpResponse readPath(String path) throws IOException {
    // For example, path "x" produces a request to BASE_URL + "sftp-read?path=x".
    return getHttpResponseWithQueryParams("sftp-read", "path=" + path);
  }

  private HttpResponse getHttpResponse(String testName) throws IOException {
    // Prefixes the name with "sftp-" and sends no query string; for example, "list" requests
    // BASE_URL + "sftp-list".
    return getHttpResponseWithQueryParams("sftp-" + testName, null);
  }

  @Step("Execute GET Request")
  private HttpResponse getHttpResponseWithQueryParams(String path, String queryParams) throws IOException {
    // A null queryParams leaves off the "?" entirely, and a non-null value is appended as given.
    String url = BASE_URL + path + (queryParams == null ? "" : ("?" + queryParams));
    return HttpUtils.Get(url).execute().returnResponse();
  }

  @Step("Verify that files are present in folder")
  private void pollingProbeThatFilesArePresentInFolder(final String folderPath, final List<String> expectedFiles) {
    // Polls every 100 ms until the probe passes or PROBER_TIMEOUT elapses.
    final Prober prober = new PollingProber(PROBER_TIMEOUT, 100);

    prober.check(new JUnitProbe() {
      @Override
      protected boolean test() throws Exception {
        List<String> fileList = getFileListFromServer(folderPath);

        // containsAll ignores order and tolerates extra files in the folder, so only missing files
        // keep the probe failing.
        if (fileList.containsAll(expectedFiles)) {
          return true;
        }
        // Throwing instead of returning false makes the prober's final failure report both the
        // expected list and the actual folder listing from the last attempt.
        throw new AssertionError("The expected files (" + expectedFiles.toString()
            + ") are different to the " +
            "files in the folder path '" + folderPath + "' (" + fileList.toString() + ")");
      }
    });
  }

  @Step("Get file list from server")
  private List<String> getFileListFromServer(String folderPath) throws Exception {
    // Wraps the harness's array in a list so containsAll can be used on it.
    return Arrays.asList(sftpTestHarness.getFileList(folderPath));
  }

  // Called from a static field initializer, so any checked exception is logged and rethrown as a
  // RuntimeException.
  private static String getSFTPPort() {
    try {
      return String.valueOf(sftpTestHarness.getServerPort());
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP Server Port", e);
      throw new RuntimeException("Couldn't obtain SFTP Server Port");
    }
  }

  // Supplied to the deployment as a method reference; failures are logged and wrapped the same way
  // as the port lookup.
  private static String getSFTPWorkingDir() {
    try {
      return sftpTestHarness.getWorkingDirectory();
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain SFTP working directory", e);
      throw new RuntimeException("Couldn't obtain SFTP working directory");
    }
  }

  private static String fileContentAsTextFromResource(String fileName) throws IOException {
    // Loads the named resource relative to this class and returns its whole content as a string.
    return IOUtils.getResourceAsString(fileName, HttpRequesterTestCase.class);
  }

  private String getTestResourcePath(String fileName) {
    try {
      // Turns the resource URL into a URI and then into a filesystem path.
      return new File(IOUtils.getResourceAsUrl(fileName, HttpRequesterTestCase.class).toURI()).getPath();
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain '" + fileName + "' test Resource Path working directory", e);
      throw new RuntimeException("Couldn't obtain '" + fileName + "' test Resource Path working directory");
    }
  }

  private String getHttpBodyAsString(HttpResponse httpResponse) throws IOException {
    // Reads the entity stream to the end, so a given response's body can only be read this way
    // once.
    return org.mule.runtime.core.api.util.IOUtils.toString(httpResponse.getEntity().getContent());
  }

  private String getMD5FromInputStream(InputStream fileContent) throws IOException {
    // Hashes the whole stream and returns the MD5 as a lowercase hex string.
    return DigestUtils.md5Hex(fileContent);
  }

  private String getMD5FromFile(String filePath) throws IOException {
    // Opens the file, hashes its full content, and closes the stream before returning the hex
    // digest.
    FileInputStream fis = new FileInputStream(new File(filePath));
    String md5 = DigestUtils.md5Hex(fis);
    fis.close();
    return md5;
  }

  @Override
  public int getTestTimeoutSecs() {
    // Uses the shared distribution-test timeout instead of the base class default.
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }

}
