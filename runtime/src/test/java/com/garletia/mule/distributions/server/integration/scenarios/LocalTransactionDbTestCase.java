/*
 * Deploys a Mule application into a standalone runtime and posts invoice JSON files to its HTTP
 * endpoint. It then reads the invoices and items tables back through the application's own GET
 * endpoints to check which rows were committed. The database is an embedded Derby server unless
 * the database.url system property is set. The class rule deploys the app, then @BeforeClass calls
 * the app's setup endpoint once. After each test both tables are emptied, and at the end
 * test-teardown runs before Derby stops. Every database action goes through execute(), which
 * requires an HTTP 200.
 */
package com.garletia.mule.distributions.server.integration.scenarios;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
import static java.util.Collections.emptyList;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.http.entity.ContentType.APPLICATION_JSON;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.icegreen.greenmail.store.FolderException;
import com.garletia.mule.distributions.server.util.HttpUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Step;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.mule.test.infrastructure.process.rules.MuleDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Feature("Integration Tests")
@Stories({@Story("HTTP Extension"), @Story("DB Extension"), @Story("Transform Message"), @Story("Foreach"), @Story("Transaction")})
public class LocalTransactionDbTestCase extends AbstractMuleTestCase {

  private final static Logger LOGGER = LoggerFactory.getLogger(LocalTransactionDbTestCase.class);

  private final static String APPLICATION = "local-transaction-db";

  private final static BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(APPLICATION)
      .setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();
  // Installs the application artifact at class load and returns the file handed to the deployment
  // below.
  private final static File applicationArtifact = installMavenArtifact(APPLICATION, applicationDescriptor);

  // The free port is chosen once at class load and used both for BASE_URL and as -M-Dhttp.port, so
  // the test client and the deployed app agree on it.
  private static final String httpPort = new DynamicPort("http.port").getValue();

  private static final String BASE_URL = "http://localhost:" + httpPort + "/";

  private static final int dbPort = new DynamicPort("db.port").getNumber();
  // Embedded mode applies when database.url is unset or empty.
  private static final boolean isEmbedded = isEmpty(System.getProperty("database.url"));
  // The Derby server is started whether or not the embedded mode applies; tearDown stops it.
  private static final DerbyServer database = new DerbyServer(dbPort).start();
  private static final String driverClass = isEmbedded ? database.getDriverClass() : System.getProperty("db.driver.class");
  // Without a db.name property the name is the class's simple name, "LocalTransactionDbTestCase".
  private static final String db_name = System.getProperty("db.name", LocalTransactionDbTestCase.class.getSimpleName());
  private static final String db_url = isEmbedded ? database.getUri(db_name) : System.getProperty("database.url");

  //timeout for the deploy of the application.
  private static final int DEPLOY_TIMEOUT = 60;

  private static final String RESOURCES_MOZART_PATH = "resources/local-transaction-db";
  private static final String INPUT_INVOICES_JSON = "invoices.json";
  private static final String INPUT_INVOICES_WITH_A_SINGLE_ERROR_JSON = "invoices-with-a-single-error.json";
  private static final String INPUT_INVOICES_WITH_ERRORS_JSON = "invoices-with-errors.json";

  // Database name, URL and driver are passed to the runtime as -M-D properties. The URL is wrapped
  // in literal double quotes.
  public static MuleDeployment standalone = builderWithDefaultConfig()
      .withApplications(applicationArtifact.getAbsolutePath())
      .withProperty("-M-Dhttp.port", httpPort)
      .withProperty("-M-Ddb.name", db_name)
      .withProperty("-M-Ddb.url", "\"" + db_url + "\"")
      .withProperty("-M-Ddriver.class", driverClass)
      .timeout(DEPLOY_TIMEOUT)
      .deploy();

  // The system property is the outer rule, so it is set before the deployment rule runs and stays
  // set around it.
  @ClassRule
  public static TestRule chain = RuleChain
      .outerRule(new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE"))
      .around(standalone);

  // Runs after the class rule, so the deployed app's setup endpoint is already reachable.
  @BeforeClass
  public static void setup() throws Exception {
    setupDb();
  }

  private static void setupDb() throws Exception {
    execute("setup");
  }

  // Empties both tables after each test so the row counts checked by the next test start from
  // zero.
  @After
  @Step("Clean DB tables")
  public void cleanup() throws FolderException {
    cleanDbTable("invoices");
    cleanDbTable("items");
  }

  // test-teardown is sent before database.stop() because the request is served by the app, which
  // still needs the database.
  @AfterClass
  public static void tearDown() throws IOException {
    execute("test-teardown");
    database.stop();
  }

  @Before
  public void attachProperties() {
    standalone.attachProperties();
  }

  @After
  public void attachLogs() {
    standalone.attachServerLog();
    standalone.attachAppLog(applicationDescriptor.getArtifactFileName());
  }

  @Test
  @Description("HTTP Listener + DB Insert with local transaction")
  public void testInsertMultipleTablesWithLocalTransaction() throws Exception {
    // For a fully valid input, two invoices and three items are expected to be committed.
    List<Integer> expectedInvoiceIds = Arrays.asList(1000, 1001);
    List<Integer> expectedItemIds = Arrays.asList(3000, 3001, 3002);

    final HttpResponse response = HttpUtils.Post(BASE_URL + "/" + APPLICATION)
        .bodyFile(new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_INVOICES_JSON)),
            APPLICATION_JSON).execute().returnResponse();
    assertThat(response, hasStatusCode(HttpStatus.SC_OK));

    assertExpectedInvoices(expectedInvoiceIds);
    assertExpectedItems(expectedItemIds);

  }

  @Test
  @Description("HTTP Listener + DB Insert with local transaction + Input data with one errors")
  public void testInsertMultipleTablesWithLocalTransactionAndOneErrorOnInputData() throws Exception {
    // With one bad record the app answers 500, yet invoice 1000 and item 3000 are still expected
    // in the tables, so rows written before the failure stay committed.
    List<Integer> expectedInvoiceIds = Arrays.asList(1000);
    List<Integer> expectedItemIds = Arrays.asList(3000);

    final HttpResponse response = HttpUtils.Post(BASE_URL + "/" + APPLICATION)
        .bodyFile(
            new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_INVOICES_WITH_A_SINGLE_ERROR_JSON)),
            APPLICATION_JSON)
        .execute().returnResponse();
    assertThat(response, hasStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR));

    assertExpectedInvoices(expectedInvoiceIds);
    assertExpectedItems(expectedItemIds);
  }

  @Test
  @Description("HTTP Listener + DB Insert with local transaction + Input data full or errors")
  public void testInsertMultipleTablesWithLocalTransactionAndFullOfErrorsOnInputData() throws Exception {
    // When the input is full of errors, nothing is expected in either table.
    List<Integer> expectedInvoiceIds = emptyList();
    List<Integer> expectedItemIds = emptyList();

    final HttpResponse response = HttpUtils.Post(BASE_URL + "/" + APPLICATION)
        .bodyFile(
            new File(getTestResourcePath(RESOURCES_MOZART_PATH + "/input/" + INPUT_INVOICES_WITH_ERRORS_JSON)),
            APPLICATION_JSON)
        .execute().returnResponse();
    assertThat(response, hasStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR));

    assertExpectedInvoices(expectedInvoiceIds);
    assertExpectedItems(expectedItemIds);
  }

  // The size check plus containsAll make the rows match the expected ids. For example, expected
  // [1000, 1001] passes only for exactly two rows with ids 1000 and 1001; a third row fails the
  // size check.
  @Step("Verify expected invoices")
  private void assertExpectedInvoices(List<Integer> expectedInvoiceIds) {
    // The whole response is lowercased before parsing, so a column returned as "ID" is still found
    // under the key "id".
    JSONArray invoices = new JSONArray(execute("select?tableName=invoices").toLowerCase());
    assertThat(invoices.length(), is(expectedInvoiceIds.size()));
    assertTrue(invoices.toList().stream().map(invoice -> ((Map) invoice).get("id"))
        .collect(Collectors.toList()).containsAll(expectedInvoiceIds));
  }

  @Step("Verify expected items")
  private void assertExpectedItems(List<Integer> expectedItemIds) {
    JSONArray items = new JSONArray(execute("select?tableName=items").toLowerCase());
    assertThat(items.length(), is(expectedItemIds.size()));
    assertTrue(items.toList().stream().map(item -> ((Map) item).get("id"))
        .collect(Collectors.toList()).containsAll(expectedItemIds));
  }

  // Resolves a classpath resource to a file-system path for the upload. Any failure is logged with
  // its cause and rethrown as an unchecked exception that carries only the message.
  private String getTestResourcePath(String fileName) {
    String resourcePath = null;
    try {
      resourcePath = IOUtils.getResourceAsUrl(fileName, LocalTransactionDbTestCase.class).getFile();
    } catch (Exception e) {
      LOGGER.error("Couldn't obtain '" + fileName + "' test Resource Path working directory", e);
      throw new RuntimeException("Couldn't obtain '" + fileName + "' test Resource Path working directory");
    }
    return resourcePath;
  }

  // Static so that the @BeforeClass and @AfterClass methods can use it. A non-200 response fails
  // the assertion. An IOException is rethrown unchecked with the URL in the message but without
  // the cause.
  @Step("Execute GET request")
  private static String execute(String path) {
    final String url = BASE_URL + path;
    try {
      HttpResponse response = HttpUtils.Get(url)
          .execute()
          .returnResponse();
      assertThat(response, hasStatusCode(HttpStatus.SC_OK));
      return IOUtils.toString(response.getEntity().getContent());
    } catch (IOException e) {
      throw new RuntimeException("Failed to execute " + url);
    }
  }

  // The table is emptied through the app endpoint, not by direct database access.
  private static void cleanDbTable(String tableName) {
    execute("clean-db-table?tableName=" + tableName);
  }

  @Override
  public int getTestTimeoutSecs() {
    return SHORT_TIMEOUT_TEST_SECS;
  }
}
