/*
 * Runs an integration test that deploys two Mule applications into a standalone runtime, together
 * with an ActiveMQ broker and a Derby database. Each test posts a JSON notification to the
 * notification application over HTTP, then checks the result through the test-infrastructure
 * application's helper endpoints, either by consuming from a JMS queue or by selecting all rows
 * from a table. Static fields run in declaration order at class load: artifacts are installed,
 * ports are reserved, Derby is started, and only then is the deployment rule built from those
 * ports and URLs. The class rule chain starts the broker before the runtime; beforeClass creates
 * the table and afterClass drops it and stops Derby.
 */
package com.garletia.mule.distributions.server.integration.scenarios.nasdaqpoc;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static com.garletia.mule.distributions.server.integration.scenarios.nasdaqpoc.NasdaqPOCTestUtils.asProperty;
import static com.garletia.mule.distributions.server.integration.scenarios.nasdaqpoc.NasdaqPOCTestUtils.getNotificationProcessBaseUrl;
import static com.garletia.mule.distributions.server.integration.scenarios.nasdaqpoc.NasdaqPOCTestUtils.getTestInfrastructureBaseUrl;
import static com.garletia.mule.distributions.server.integration.scenarios.nasdaqpoc.NasdaqPOCTestUtils.getTestResourcePath;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
import static java.lang.System.getProperty;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.hamcrest.CoreMatchers.both;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;
import static org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher.body;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;

import com.garletia.mule.distributions.server.util.HttpUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.nio.file.Paths;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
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
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.ActiveMQBroker;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Stories({@Story("Transform Message"), @Story("HTTP Extension"), @Story("JMS Extension"), @Story("DB Extension"), @Story("Flow Reference"), @Story("Logger")})
public class CRMNotificationProcessTestCase extends AbstractMuleTestCase
{
    // Seconds the deployment rule is given to start the runtime and deploy both applications.
    private static final int DEPLOYMENT_TIMEOUT_SECS = 120;

    // The artifact id both names the Maven artifact to install and, for the notification
    // application, locates its notification JSON files.
    private static final String APPLICATION_TEST_INFRASTRUCTURE = "nasdaqpoc-test-infrastructure";
    private static final String APPLICATION_CRM_NOTIFICATION_PROCESS = "nasdaqpoc-crm-notification-process";

    // The descriptor's artifact file name is what attachLogs uses to find each application's log.
    private static final BundleDescriptor applicationTestInfrastructureDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test").setArtifactId(APPLICATION_TEST_INFRASTRUCTURE).setVersion("1.0.0")
            .setClassifier("mule-application").build();
    private static final BundleDescriptor applicationCrmNotificationProcessDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test").setArtifactId(APPLICATION_CRM_NOTIFICATION_PROCESS).setVersion("1.0.0")
            .setClassifier("mule-application").build();

    // Installation happens during static initialisation, so both artifact files exist before the
    // deployment field below reads their absolute paths.
    private static final File applicationTestInfrastructureArtifact = MavenTestUtils.installMavenArtifact(APPLICATION_TEST_INFRASTRUCTURE, applicationTestInfrastructureDescriptor);
    private static final File applicationCrmNotificationProcessArtifact = MavenTestUtils.installMavenArtifact(APPLICATION_CRM_NOTIFICATION_PROCESS, applicationCrmNotificationProcessDescriptor);

    // Ports are kept as strings because they are passed as deployment properties and concatenated
    // into base URLs.
    private static final String testInfrastructureHttpPort = new DynamicPort("test.infrastructure.http.port").getValue();
    private static final String notificationProcessHttpPort = new DynamicPort("notification.process.http.port").getValue();

    // These must stay below the port fields: static initialisers run in order, and moving them up
    // would read null ports.
    private static String testInfrastructureBaseUrl = getTestInfrastructureBaseUrl(testInfrastructureHttpPort);
    private static String notificationProcessBaseUrl = getNotificationProcessBaseUrl(notificationProcessHttpPort);

    private static final int dbPort = new DynamicPort("db.port").getNumber();

    // An unset or empty database.url selects the embedded Derby server; otherwise the driver class
    // and URL come from db.driver.class and database.url.
    private static final boolean isEmbedded = isEmpty(getProperty("database.url"));

    // The server is started at class load whether or not it ends up being used, and afterClass
    // stops it.
    private static final DerbyServer database = new DerbyServer(dbPort).start();
    private static final String driverClass = isEmbedded ? database.getDriverClass() : getProperty("db.driver.class");
    // Defaults to the simple class name, CRMNotificationProcessTestCase, when db.name is not set;
    // it only feeds the embedded URI.
    private static final String name = getProperty("db.name", CRMNotificationProcessTestCase.class.getSimpleName());
    private static final String url = isEmbedded ? database.getUri(name) : getProperty("database.url");


    // Table created in beforeClass, dropped in afterClass, and read back by the database test.
    private static final String NOTIFICATION_PROCESS_TABLE = "PENDING_MESSAGES";
    // Built with Paths, so the separator follows the platform, e.g.
    // artifacts/nasdaqpoc-crm-notification-process/src/main/resources/notifications, and then
    // resolved through getTestResourcePath.
    private static final String NOTIFICATIONS_PATH = Paths.get("artifacts", APPLICATION_CRM_NOTIFICATION_PROCESS, "src", "main", "resources", "notifications").toString();

    // The anonymous subclass makes the broker act as a JUnit rule; before and after refer to the
    // static field, which has been assigned by the time the rule runs.
    private static ActiveMQBroker amqBroker = new ActiveMQBroker("amqPort") {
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

    // The connector URL is read here at class load, before the rule chain starts the broker.
    // Unlike the other values, the database URL is wrapped in literal double quotes.
    public static MuleDeployment standalone = builderWithDefaultConfig()
            .withApplications(applicationTestInfrastructureArtifact.getAbsolutePath(), applicationCrmNotificationProcessArtifact.getAbsolutePath())
            .withProperty(asProperty("test.infrastructure.http.port"), testInfrastructureHttpPort)
            .withProperty(asProperty("notification.process.http.port"), notificationProcessHttpPort)
            .withProperty("-M-Damq.url", amqBroker.getConnectorUrl())
            .withProperty("-M-Ddb.url", "\"" + url + "\"")
            .withProperty("-M-Ddriver.class", driverClass)
            .timeout(DEPLOYMENT_TIMEOUT_SECS)
            .deploy();

    // The broker is the outer rule, so it is running before the runtime deploys the applications
    // and is stopped only after the runtime is torn down.
    @ClassRule
    public static TestRule chain = RuleChain.outerRule(amqBroker).around(standalone);

    // Class rules wrap @BeforeClass, so both applications are already deployed when the table is
    // created; the response is not checked.
    @BeforeClass
    public static void beforeClass() throws Exception
    {
        HttpUtils.Get(testInfrastructureBaseUrl + "/create-table?tableName=" + NOTIFICATION_PROCESS_TABLE).execute();
    }

    // This runs before the class rules tear down, so the infrastructure application is still
    // reachable to drop the table.
    @AfterClass
    public static void afterClass() throws Exception
    {
        HttpUtils.Get(testInfrastructureBaseUrl + "/drop-table?tableName=" + NOTIFICATION_PROCESS_TABLE).execute();

        database.stop();
    }

    // Attaches the deployment properties to the report before each test.
    @Before
    public void attachProperties() {
        standalone.attachProperties();
    }

    // Attaches the server log and both application logs after each test, whether it passed or
    // failed.
    @After
    public void attachLogs() {
        standalone.attachServerLog();
        standalone.attachAppLog(applicationTestInfrastructureDescriptor.getArtifactFileName());
        standalone.attachAppLog(applicationCrmNotificationProcessDescriptor.getArtifactFileName());
    }

    @Description("This test exercises an initial ByteArraySeekableStream payload (returned by a Transform Message) being passed through a Transform Message component and then being published as TextMessage to a JMS broker.")
    @Test
    public void transformPayloadToTransformMessageToJMSPublishTextMessage() throws Exception
    {
        // The same destination goes to both the publish and the consume call, so they address the
        // same queue.
        String queryParams = "?destination=" + NasdaqPOCTestUtils.generateQueueName();

        HttpResponse notificationResponse = HttpUtils.Post(notificationProcessBaseUrl + "/transform-notification" + queryParams)
                .bodyFile(new File(getTestResourcePath(NOTIFICATIONS_PATH + "/contact-notification.json")),
                        ContentType.APPLICATION_JSON)
                .execute()
                .returnResponse();

        assertThat(notificationResponse,
                hasStatusCode(HttpStatus.SC_OK));

        HttpResponse jmsConsumeResponse = HttpUtils.Get(testInfrastructureBaseUrl + "/jms-consume" + queryParams)
                .execute()
                .returnResponse();

        // The consumed message must contain the sourceSystem=SFDC pair produced by the
        // transformation.
        assertThat(jmsConsumeResponse,
                both(hasStatusCode(HttpStatus.SC_OK))
                        .and(body(containsString("sourceSystem=SFDC"))));
    }

    @Description("This test exercises an initial ManagedCursorStreamProvider payload being passed through a Transform Message component and then being published as StreamMessage to a JMS broker.")
    @Test
    public void postPayloadToTransformMessageToJMSPublishStreamMessage() throws Exception
    {
        String queryParams = "?destination=" + NasdaqPOCTestUtils.generateQueueName();
        // Same flow as the text-message test, but posting the account notification to the generic
        // endpoint.
        HttpResponse notificationResponse = HttpUtils.Post(notificationProcessBaseUrl + "/generic-notification" + queryParams)
                .bodyFile(new File(getTestResourcePath(NOTIFICATIONS_PATH + "/account-notification.json")),
                        ContentType.APPLICATION_JSON)
                .execute()
                .returnResponse();

        assertThat(notificationResponse,
                hasStatusCode(HttpStatus.SC_OK));

        HttpResponse jmsConsumeResponse = HttpUtils.Get(testInfrastructureBaseUrl + "/jms-consume" + queryParams)
                .execute()
                .returnResponse();

        assertThat(jmsConsumeResponse,
                both(hasStatusCode(HttpStatus.SC_OK))
                        .and(body(containsString("sourceSystem=SFDC"))));
    }

    @Description("This test exercises an initial ManagedCursorStreamProvider payload being passed through a Transform Message component and then being published as TextMessage to a JMS broker.")
    @Test
    public void postPayloadToTransformMessageToJMSPublishTextMessage() throws Exception
    {
        String queryParams = "?destination=" + NasdaqPOCTestUtils.generateQueueName();
        // Posts the contact notification to the generic endpoint, unlike the first test, which
        // uses the transform endpoint.
        HttpResponse notificationResponse = HttpUtils.Post(notificationProcessBaseUrl + "/generic-notification" + queryParams)
                .bodyFile(new File(getTestResourcePath(NOTIFICATIONS_PATH + "/contact-notification.json")),
                        ContentType.APPLICATION_JSON)
                .execute()
                .returnResponse();

        assertThat(notificationResponse,
                hasStatusCode(HttpStatus.SC_OK));

        HttpResponse jmsConsumeResponse = HttpUtils.Get(testInfrastructureBaseUrl + "/jms-consume" + queryParams)
                .execute()
                .returnResponse();

        assertThat(jmsConsumeResponse,
                both(hasStatusCode(HttpStatus.SC_OK))
                        .and(body(containsString("sourceSystem=SFDC"))));
    }

    @Description("This test exercises an initial ManagedCursorStreamProvider payload being passed through a Transform Message component and then being published as TextMessage to a JMS broker.")
    @Test
    public void postPayloadToTransformMessageToChoiceConditionToJMSPublishTextMessage() throws Exception
    {
        // Only the queue name ending is sent; the consume call below adds the Partner prefix, e.g.
        // ending X is read back from queue PartnerX.
        String queueNameEnding = NasdaqPOCTestUtils.generateQueueName();
        HttpResponse notificationResponse = HttpUtils.Post(notificationProcessBaseUrl + "/generic-notification?queueNameEnding=" + queueNameEnding)
                .bodyFile(new File(getTestResourcePath(NOTIFICATIONS_PATH + "/contact-partner-notification.json")),
                        ContentType.APPLICATION_JSON)
                .execute()
                .returnResponse();

        assertThat(notificationResponse,
                hasStatusCode(HttpStatus.SC_OK));

        // For the message to be found here, the application's routing must have chosen the
        // Partner-prefixed destination for this partner notification.
        HttpResponse jmsConsumeResponse = HttpUtils.Get(testInfrastructureBaseUrl + "/jms-consume?destination=Partner" + queueNameEnding)
                .execute()
                .returnResponse();

        // Matches the timestamp 2005-10-08T01:02:03Z with its colons URL-encoded as %3A, which is
        // how it appears in the consumed body.
        assertThat(jmsConsumeResponse,
                both(hasStatusCode(HttpStatus.SC_OK))
                        .and(body(containsString("2005-10-08T01%3A02%3A03Z"))));
    }

    @Description("This test exercises an initial ManagedCursorStreamProvider payload being passed through a Transform Message component, then being inserted into a Derby DB and finally retrieved by a query.")
    @Test
    public void postPayloadToTransformMessageToDatabaseInsert() throws Exception
    {
        // Post a notification for an object type that is not routed to JMS
        HttpResponse unsupportedObjectNotificationResponse = HttpUtils.Post(notificationProcessBaseUrl + "/generic-notification")
                .bodyFile(new File(getTestResourcePath(NOTIFICATIONS_PATH + "/lead-notification.json")),
                        ContentType.APPLICATION_JSON)
                .execute()
                .returnResponse();

        assertThat(unsupportedObjectNotificationResponse,
                hasStatusCode(HttpStatus.SC_OK));

        // Check DB contents
        String queryParams = "?table=" + NOTIFICATION_PROCESS_TABLE;

        // Returns the whole table, so rows inserted by any earlier test in this run are also
        // present.
        HttpResponse selectResponse = HttpUtils.Get(testInfrastructureBaseUrl + "/db-select-all" + queryParams)
                .execute()
                .returnResponse();

        assertThat(selectResponse,
                hasStatusCode(HttpStatus.SC_OK));

        // Upper-casing the body makes the column name match whatever case the database returns;
        // the expected text must therefore be written in upper case, with exact quoting and
        // spacing.
        String upperCaseBody = IOUtils.toString(selectResponse.getEntity().getContent()).toUpperCase();

        assertThat(upperCaseBody,
                containsString("\"REPLAY_ID\": \"4\""));
    }

    // Overrides the base class's per-test timeout with the shorter shared value.
    @Override
    public int getTestTimeoutSecs() {
        return SHORT_TIMEOUT_TEST_SECS;
    }
}
