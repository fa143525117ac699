/*
 * Integration test that deploys three Mule applications into one standalone runtime, together with
 * an ActiveMQ broker and a Derby database. It then checks that a notification posted over HTTP
 * ends up as a row in a database table. The static fields are built in declaration order when the
 * class loads: artifacts are installed into Maven, free ports are picked, the database starts, and
 * the deployment rule is configured from those values. JUnit runs beforeClass and afterClass
 * inside the class rules. The tables are therefore created through the infrastructure app's HTTP
 * endpoints once the apps are deployed, and dropped before the rules tear down.
 */
package com.garletia.mule.distributions.server.integration.scenarios.nasdaqpoc;

import static com.jayway.awaitility.Awaitility.await;
import static org.hamcrest.CoreMatchers.both;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;
import static org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher.body;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;

import com.garletia.mule.distributions.server.AbstractEeAppControl;
import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.ActiveMQBroker;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Stories({@Story("Transform Message"), @Story("HTTP Extension"), @Story("JMS Extension"),
        @Story("DB Extension"), @Story("Flow Reference"), @Story("Logger")})
public class MerlinSubscriberMockTestCase extends AbstractMuleTestCase
{

    // Seconds the deployment builder is given to deploy the three applications.
    private static final int DEPLOYMENT_TIMEOUT_SECS = 60;

    // Artifact ids of the three applications; each also serves as the name passed to
    // MavenTestUtils.installMavenArtifact.
    private static final String APPLICATION_TEST_INFRASTRUCTURE = "nasdaqpoc-test-infrastructure";
    private static final String APPLICATION_CRM_NOTIFICATION_PROCESS = "nasdaqpoc-crm-notification-process";
    private static final String APPLICATION_MERLIN_SUBSCRIBER_MOCK = "nasdaqpoc-merlin-subscriber-mock";

    // The three descriptors share group test, version 1.0.0 and classifier mule-application,
    // differing only in artifact id; their artifact file names later select which application log
    // to attach.
    private static final BundleDescriptor applicationTestInfrastructureDescriptor =
            new BundleDescriptor.Builder().setGroupId("test").setArtifactId(APPLICATION_TEST_INFRASTRUCTURE)
                                          .setVersion("1.0.0")
                                          .setClassifier("mule-application").build();
    private static final BundleDescriptor applicationCrmNotificationProcessDescriptor =
            new BundleDescriptor.Builder().setGroupId("test").setArtifactId(APPLICATION_CRM_NOTIFICATION_PROCESS)
                                          .setVersion("1.0.0")
                                          .setClassifier("mule-application").build();
    private static final BundleDescriptor applicationMerlinSubscriberMockDescriptor =
            new BundleDescriptor.Builder().setGroupId("test").setArtifactId(APPLICATION_MERLIN_SUBSCRIBER_MOCK)
                                          .setVersion("1.0.0")
                                          .setClassifier("mule-application").build();

    // Installed while the class loads, so the files exist before the deployment below reads their
    // absolute paths.
    private static final File applicationTestInfrastructureArtifact = MavenTestUtils
            .installMavenArtifact(APPLICATION_TEST_INFRASTRUCTURE, applicationTestInfrastructureDescriptor);
    private static final File applicationCrmNotificationProcessArtifact = MavenTestUtils
            .installMavenArtifact(APPLICATION_CRM_NOTIFICATION_PROCESS, applicationCrmNotificationProcessDescriptor);
    private static final File applicationMerlinSubscriberMockArtifact = MavenTestUtils
            .installMavenArtifact(APPLICATION_MERLIN_SUBSCRIBER_MOCK, applicationMerlinSubscriberMockDescriptor);

    // Each DynamicPort name matches a placeholder constant in NasdaqPOCTestUtils; the chosen ports
    // are handed to the applications as -M-D properties and also used to build the URLs the test
    // calls.
    private static final String testInfrastructureHttpPort = new DynamicPort("test.infrastructure.http.port").getValue();
    private static final String systemApiHttpPort = new DynamicPort("system.api.http.port").getValue();
    private static final String notificationProcessHttpPort = new DynamicPort("notification.process.http.port").getValue();
    private static final String subscriberHttpPort = new DynamicPort("subscriber.http.port").getValue();

    private static String testInfrastructureBaseUrl = NasdaqPOCTestUtils.getTestInfrastructureBaseUrl(testInfrastructureHttpPort);
    private static String notificationProcessBaseUrl = NasdaqPOCTestUtils.getNotificationProcessBaseUrl(notificationProcessHttpPort);

    private static final int dbPort = new DynamicPort("db.port").getNumber();
    // With no database.url system property the embedded Derby server's driver and URI are used;
    // otherwise the driver class comes from db.driver.class and the URL from database.url.
    private static final boolean isEmbedded = StringUtils.isEmpty(System.getProperty("database.url"));
    // Started at class load whether or not it is embedded, and stopped in afterClass.
    private static final DerbyServer database = new DerbyServer(dbPort).start();

    private static final String driverClass = isEmbedded ? database.getDriverClass() : System.getProperty("db.driver.class");
    // The database name defaults to the simple class name, MerlinSubscriberMockTestCase, unless
    // db.name is set.
    private static final String name = System.getProperty("db.name", MerlinSubscriberMockTestCase.class.getSimpleName());
    private static final String url = isEmbedded ? database.getUri(name) : System.getProperty("database.url");

    // Tables created in beforeClass and dropped in afterClass through the infrastructure app; the
    // test reads ACCOUNT_MESSAGE to see the end result.
    private static final String NOTIFICATION_PROCESS_TABLE = "PENDING_MESSAGES";
    private static final String MERLIN_SUBSCRIBER_ACCOUNT_MESSAGE_TABLE = "ACCOUNT_MESSAGE";

    // Relative location of the notification JSON files, later resolved as a classpath resource by
    // NasdaqPOCTestUtils.getTestResourcePath.
    private static final String NOTIFICATIONS_PATH =
            Paths.get("artifacts", "nasdaqpoc-merlin-subscriber-mock", "src", "main", "resources", "notifications")
                 .toString();

    // Broker rule whose before and after hooks start and stop the broker; the amqBroker reference
    // inside them is read only when the rule runs, after the field has been assigned.
    private static ActiveMQBroker amqBroker = new ActiveMQBroker("amqPort")
    {

        @Override
        protected void before() throws Throwable
        {
            amqBroker.start();
        }

        @Override
        protected void after()
        {
            amqBroker.stop();
        }
    };

    // Deployment rule for all three applications. Port placeholders go through asProperty, e.g.
    // subscriber.http.port becomes -M-Dsubscriber.http.port; the broker connector URL, the
    // database URL wrapped in literal double quotes, and the driver class are passed the same way.
    // The account system host, port and base path point at localhost on the system API port,
    // matching the path getSystemApiBaseUrl builds.
    public static MuleDeployment standalone =
            AbstractEeAppControl.builderWithDefaultConfig()
                                .withApplications(applicationTestInfrastructureArtifact.getAbsolutePath(),
                                                  applicationCrmNotificationProcessArtifact.getAbsolutePath(),
                                                  applicationMerlinSubscriberMockArtifact.getAbsolutePath())
                                .withProperty(NasdaqPOCTestUtils
                                                      .asProperty(NasdaqPOCTestUtils.TEST_INFRASTRUCTURE_HTTP_PORT_PLACEHOLDER),
                                              testInfrastructureHttpPort)
                                .withProperty(NasdaqPOCTestUtils
                                                      .asProperty(NasdaqPOCTestUtils.SYSTEM_API_HTTP_PORT_PLACEHOLDER),
                                              systemApiHttpPort)
                                .withProperty(NasdaqPOCTestUtils
                                                      .asProperty(NasdaqPOCTestUtils.NOTIFICATION_PROCESS_HTTP_PORT_PLACEHOLDER),
                                              notificationProcessHttpPort)
                                .withProperty(NasdaqPOCTestUtils
                                                      .asProperty(NasdaqPOCTestUtils.SUBSCRIBER_HTTP_PORT_PLACEHOLDER),
                                              subscriberHttpPort)
                                .withProperty("-M-Damq.url", amqBroker.getConnectorUrl())
                                .withProperty("-M-Ddb.url", "\"" + url + "\"")
                                .withProperty("-M-Ddriver.class", driverClass)
                                .withProperty("-M-Daccount.system.host", "localhost")
                                .withProperty("-M-Daccount.system.port", systemApiHttpPort)
                                .withProperty("-M-Daccount.system.base.path", "api/v1/system")
                                .timeout(DEPLOYMENT_TIMEOUT_SECS)
                                .deploy();

    // The broker is the outer rule, so it starts before the deployment rule runs and stops only
    // after that rule has finished.
    @ClassRule
    public static TestRule chain = RuleChain.outerRule(amqBroker).around(standalone);

    @Override
    public int getTestTimeoutSecs()
    {
        // The polling wait of up to 10 seconds in the test has to fit inside this limit.
        return EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
    }

    // Runs inside the class rules, so the infrastructure app is already deployed when its
    // create-table endpoint is called.
    @BeforeClass
    public static void beforeClass() throws Exception
    {
        // Create pending_messages & account_message tables
        HttpUtils.Get(testInfrastructureBaseUrl + "/create-table?tableName=" + NOTIFICATION_PROCESS_TABLE).execute();
        HttpUtils.Get(testInfrastructureBaseUrl + "/create-table?tableName=" + MERLIN_SUBSCRIBER_ACCOUNT_MESSAGE_TABLE)
                 .execute();
    }

    @AfterClass
    public static void afterClass() throws Exception
    {
        // Drops the tables
        HttpUtils.Get(testInfrastructureBaseUrl + "/drop-table?tableName=" + NOTIFICATION_PROCESS_TABLE).execute();
        HttpUtils.Get(testInfrastructureBaseUrl + "/drop-table?tableName=" + MERLIN_SUBSCRIBER_ACCOUNT_MESSAGE_TABLE)
                 .execute();

        // Derby is stopped only after the drop requests, which still need the running database.
        database.stop();
    }

    @Before
    public void attachProperties()
    {
        // Called before every test, so each test gets the deployment properties attached.
        standalone.attachProperties();
    }

    @After
    public void attachLogs()
    {
        // Server log first, then one application log per descriptor, looked up by its artifact
        // file name.
        standalone.attachServerLog();
        standalone.attachAppLog(applicationTestInfrastructureDescriptor.getArtifactFileName());
        standalone.attachAppLog(applicationCrmNotificationProcessDescriptor.getArtifactFileName());
        standalone.attachAppLog(applicationMerlinSubscriberMockDescriptor.getArtifactFileName());
    }

    @Ignore("SCC-632")
    @Test
    @Description(
            "This test exercises a JMS Listener notification being used as source for an Http Request to finally insert all data into a Db.")
    public void jmsListenerToHttpRequestToDbInsert() throws Exception
    {

        // Asks the notification process to publish to accountsTopic as a topic rather than a
        // queue.
        String queryParams = "?destination=accountsTopic&destinationType=TOPIC";
        // The body is the existing-account notification JSON, located on the classpath by
        // getTestResourcePath and sent as application/json.
        HttpResponse notificationResponse =
                HttpUtils.Post(notificationProcessBaseUrl + "/generic-notification" + queryParams)
                         .bodyFile(new File(NasdaqPOCTestUtils.getTestResourcePath(
                                 NOTIFICATIONS_PATH + "/sfdc-existing-account-notification.json")),
                                   ContentType.APPLICATION_JSON)
                         .execute().returnResponse();

        // A 200 only shows the notification was accepted; the database row appears later, hence
        // the polling below.
        assertThat(notificationResponse, hasStatusCode(HttpStatus.SC_OK));

        // Polls the select-all endpoint for ACCOUNT_MESSAGE for up to 10 seconds. It passes once a
        // response has status 200 and a body containing "SOURCE_SUBSCRIBER": "Merlin"; otherwise
        // Awaitility fails the test with a timeout.
        await().atMost(10, TimeUnit.SECONDS)
               .until(() -> HttpUtils
                       .Get(testInfrastructureBaseUrl + "/db-select-all?table=" + MERLIN_SUBSCRIBER_ACCOUNT_MESSAGE_TABLE)
                       .execute()
                       .returnResponse(),
                      both(hasStatusCode(HttpStatus.SC_OK)).and(body(containsString("\"SOURCE_SUBSCRIBER\": \"Merlin\""))));
    }
}
