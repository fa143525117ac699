/*
 * Deploys one packaged application into a standalone container and checks that two of its flows
 * copy rows between database tables over time. It talks to the app only through HTTP GET endpoints
 * on a dynamic port: one endpoint starts and stops flows, one seeds or clears data, and one runs a
 * select. Each test follows a fixed order. Setup stops both flows, seeds the data, waits until a
 * select answers 200, then restarts the flows. The test polls counts in the destination table.
 * Teardown stops the flows, clears the data and stops the Derby server, which is created and
 * started once when the class loads.
 */
package com.garletia.mule.distributions.server.integration;

import com.garletia.mule.distributions.server.AbstractEeAppControl;
import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Step;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.awaitility.Awaitility;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.JvmVersion;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Stories({@Story("Source Management"),
    @Story("HTTP Extension"),
    @Story("Transform Message"),
    @Story("DB Extension"),
    @Story("ObjectStore Extension"),
    @Story("Logger"),
    @Story("Round Robin")})
public class PollToDbQueryToTransformToDbWriteTestCase extends AbstractMuleTestCase {

  private static final int DEPLOY_TIMEOUT = 180;

  private static final String DEFAULT_HOST = "localhost";

  // The port is picked once at class load and reused for the base URL, for the flow-control URIs
  // and for the http.port passed to the container.
  private static final int httpPort = new DynamicPort("http.port").getNumber();
  private static final String BASE_URL = "http://" + DEFAULT_HOST + ":" + httpPort + "/";

  private static final int dbPort = new DynamicPort("db.port").getNumber();

  // With no database.url system property, or an empty one, the embedded Derby server's driver and
  // URI are used. Otherwise the db.driver.class and database.url properties are used.
  private static final boolean isEmbedded = StringUtils.isEmpty(System.getProperty("database.url"));
  // Started in the static initializer whether or not an external database is configured, so it
  // exists before the deployment below reads url.
  private static final DerbyServer database = new DerbyServer(dbPort).start();
  private static final String driverClass = isEmbedded ? database.getDriverClass() : System.getProperty("db.driver.class");
  // The database name defaults to this class's simple name unless db.name is set.
  private static final String name = System.getProperty("db.name", PollToDbQueryToTransformToDbWriteTestCase.class.getSimpleName());
  private static final String url = isEmbedded ? database.getUri(name) : System.getProperty("database.url");

  private static final String APPLICATION = "poll-dbquery-transform-dbwrite";
  private static final BundleDescriptor applicationDescriptor =
      new BundleDescriptor.Builder().setGroupId("test").setArtifactId(APPLICATION).setVersion("1.0.0").setClassifier("mule-application").build();
  // Installs the test application into the Maven repository under group test, version 1.0.0 and
  // classifier mule-application, and returns its file for deployment.
  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);

  // The values reach the container as -M-D system properties. The app can read them as http.port,
  // db.url and driver.class. The URL is wrapped in literal double quotes before it is passed.
  public static MuleDeployment standalone = AbstractEeAppControl.builderWithDefaultConfig()
      .withApplications(applicationArtifact.getAbsolutePath())
      .withProperty("-M-Dhttp.port", String.valueOf(httpPort))
      .withProperty("-M-Ddb.url", "\"" + url + "\"")
      .withProperty("-M-Ddriver.class", driverClass)
      .timeout(DEPLOY_TIMEOUT)
      .deploy();

  // RuleChain applies the outer rule first, so the JVM-version rule wraps everything. The LOOSE
  // enforcement property is set before the deployment starts and stays set while it runs.
  @ClassRule
  public static RuleChain configuredStandalone = RuleChain.outerRule(JvmVersion.atMost(17))
      .around(new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE"))
      .around(standalone);

  /**
   * Stops the flows, prepares the test data and starts the flows again
   */
  @Before
  @Step("Test setup")
  public void setup() throws Exception {

    // Stop sync flow and event generator
    startOrStopFlow("event-generator-flow", "stop");
    // Both flows are stopped before reseeding, so neither the generator nor the sync writes while
    // the tables are being reset.
    startOrStopFlow("sync-flow", "stop");

    // Invoke test setup flow
    URI testSetup = URI.create(BASE_URL + "/test-setup");
    // The response is not checked here; the readiness check comes from the polling below.
    execute(testSetup);

    // Ensure test setup is complete
    URI dbSelect = URI.create(BASE_URL + "/db-select?from=salesforce");
    // Polls the select endpoint until it answers with status 200, failing after 10 seconds.
    Awaitility.await()
        .atMost(10, TimeUnit.SECONDS)
        .until(() -> execute(dbSelect), HttpResponseStatusCodeMatcher.hasStatusCode(200));

    // Start sync flow and event generator
    startOrStopFlow("event-generator-flow", "start");
    // The flows restart only after the seeded data is readable, so the sync flow never starts
    // against half-prepared tables.
    startOrStopFlow("sync-flow", "start");
  }

  /**
   * Stops the flows, cleans up the test data and stops the database
   */
  @After
  @Step("Test teardown")
  public void tearDown() throws Exception {

    // Stop sync flow and event generator
    startOrStopFlow("event-generator-flow", "stop");
    startOrStopFlow("sync-flow", "stop");

    // Invoke test teardown flow
    URI testTeardown = URI.create(BASE_URL + "/test-teardown");
    // As in setup, the flows are stopped first so the cleanup is not raced by new inserts.
    execute(testTeardown);

    // Stops the static server, which was started once at class load, from inside the per-test
    // teardown.
    database.stop();
  }

  /**
   * Test flow that demonstrates synchronization through object store
   */
  @Test
  @Step("Test execution")
  @Description("This scenario involves two flows: an event generator and a sync flow. "
      + "event-generator-flow will periodically insert or update a record in a source table"
      + "sync-flow will will periodically obtain the latest syncTimestamp from an "
      + "object store and then query the source table for new and modified records. "
      + "Insert or update to a destination table will be performed accordingly. ")
  public void periodicDbInsertAndDbUpdateChangesAreSynchronizedThroughPollToDbQueryToTransformToDbWrite() throws Exception {

    // Verify that the record for newly added row is present in the destination account table with
    // last modified date equal to the time when the record was created
    URI queryForUnmodifiedRow = URI.create(BASE_URL
        + "/db-select?select=COUNT(ACCOUNTID)&from=insert_to_table&where=LASTMODIFIEDDATE=CREATEDDATE");

    // Verify that the record for newly added row is present in the destination account table with
    // last modified date different from the time when the record was created
    URI queryForModifiedRow = URI.create(BASE_URL
        + "/db-select?select=COUNT(ACCOUNTID)&from=insert_to_table&where=LASTMODIFIEDDATE%3C%3ECREATEDDATE");

    // Wait till source table is updated for the destination
    Awaitility.with()
        .pollDelay(5, TimeUnit.SECONDS)
        .and()
        .pollInterval(3, TimeUnit.SECONDS)
        .await()
        .atMost(10, TimeUnit.SECONDS)
        .until(() -> execute(queryForModifiedRow),
               CoreMatchers.both(HttpResponseStatusCodeMatcher.hasStatusCode(200))
                   .and(HttpResponseContentStringMatcher.body(Matchers.greaterThanOrEqualTo("1"))));
    // Each wait first pauses 5 seconds, then polls every 3 seconds, and gives up at 10 seconds, so
    // it gets about two attempts, at roughly 5s and 8s. The body is compared to "1" as a String,
    // so it is ordered lexicographically. For example, "0" fails while "1" and "12" pass. The
    // first wait's where clause decodes to LASTMODIFIEDDATE<>CREATEDDATE.
    Awaitility.with()
        .pollDelay(5, TimeUnit.SECONDS)
        .and()
        .pollInterval(3, TimeUnit.SECONDS)
        .await()
        .atMost(10, TimeUnit.SECONDS)
        .until(() -> execute(queryForUnmodifiedRow),
               CoreMatchers.both(HttpResponseStatusCodeMatcher.hasStatusCode(200))
                   .and(HttpResponseContentStringMatcher.body(Matchers.greaterThanOrEqualTo("1"))));
  }

  /**
   * Execute HTTP GET Request
   */
  @Step("Execute GET Request")
  private static HttpResponse execute(URI url) {
    // Turns an IOException into an unchecked exception whose message names the URI, so this can be
    // called inside Awaitility lambdas that cannot throw checked exceptions. The original
    // exception is not attached.
    try {
      Response response = HttpUtils.Get(url).execute();
      return response.returnResponse();
    } catch (IOException e) {
      throw new RuntimeException("Failed to execute " + url);
    }
  }

  /**
   * Starts or stops the given flow
   *
   * @param flowName to start or stop
   */
  @Step("{startOrStop} flow: {flowName}")
  private static void startOrStopFlow(String flowName, String startOrStop) throws IOException, URISyntaxException {
    URI httpGetWithQueryParams = new URIBuilder().setScheme("http").setHost("localhost")
        .setPort(httpPort).setPath("start-stop-flow")
        .setParameter("flowName", flowName)
        .setParameter("startOrStop", startOrStop)
        .build();
    execute(httpGetWithQueryParams);
  }

  // Reports the medium test timeout from EeDistributionTestsUtils, in seconds, as this class's
  // limit.
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.MEDIUM_TIMEOUT_TEST_SECS;
  }
}
