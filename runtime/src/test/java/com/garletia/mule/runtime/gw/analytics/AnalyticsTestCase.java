package com.garletia.mule.runtime.gw.analytics;

import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.API_ID;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.APP;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.EVENT_ID;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.request;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.response;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.gateway.events.collector.service.EventsCollectorProvider;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCache;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCaches;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsConnectorMessageNotificationListener;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsNotificationListenerSupplier;
import com.garletia.mule.runtime.gw.analytics.poller.AnalyticsEventsPoller;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.Host;
import com.garletia.mule.runtime.gw.model.ApiTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.api.notification.PolicyNotification;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.module.deployment.internal.DefaultApplication;

/**
 * Analytics of a tracked API, from the app's notifications to the platform: events are built by
 * the handler, queued in the MapDB caches by the dispatcher and posted by the pollers to the
 * platform stand-in; policy violations go through the events collector to the violations queue;
 * in service mesh mode the event travels as a response header instead.
 */
public class AnalyticsTestCase {

  private static final String EVENTS_PATH = "/apigateway/ccs/v1/analytics/events";
  private static final String VIOLATIONS_PATH = "/apigateway/ccs/v1/analytics/violations";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final AnalyticsFixture app = new AnalyticsFixture();
  private ApiPlatformStandIn platform;
  private ApiPlatformClient client;
  private AnalyticsEventCacheManager caches;
  private EventsCollectorService collector;
  private DefaultApiService apiService;

  @Before
  public void setUp() throws Exception {
    // Every property is set before the client, the configuration and the caches are built, because
    // they read them.
    platform = new ApiPlatformStandIn(0);
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    System.setProperty("anypoint.platform.analytics_base_uri", platform.baseUri());
    System.setProperty("anypoint.platform.analytics_cache_file", folder.getRoot() + "/events.db");
    System.setProperty("anypoint.platform.analytics_policy_violations_file", folder.getRoot() + "/violations.db");
    client = new ApiPlatformClient(new GatewayConfiguration().platformClient());
    collector = (EventsCollectorService) new EventsCollectorProvider().getServiceDefinition().getService();
    caches = new AnalyticsEventCacheManager(new AnalyticsConfiguration());
    // Opens the event caches in the files under the temporary folder.
    caches.initialise();
    Host host = new Host();
    apiService = new DefaultApiService(host);
    // Added before the deployment, so the API service sees the app's autodiscovery of API 4242.
    host.addDeploymentListener(apiService);
    SimpleRegistry registry = app.registry();
    host.startDeployment(new DefaultApplication(APP, registry));
    host.finishDeployment(APP, registry);
    // Tracking info is set here rather than fetched from the platform. Org "org-1" and legacy id
    // 17 appear in the posted event.
    apiService.get(new ApiKey(API_ID)).get().updateTrackingInfo(
        new ApiTrackingInfo(API_ID, "orders", "group", "orders-api", "1.0.0", "org-1", "env-1", "http", 17, null, null, null,
                            "orders-api", "v1"));
  }

  @After
  public void tearDown() {
    caches.dispose();
    platform.close();
    // analytics_mode is set only by the service mesh test, but it is cleared after every test so
    // it never leaks into the next.
    for (String property : new String[] {PlatformClientConfiguration.BASE_URI, "anypoint.platform.analytics_base_uri",
        "anypoint.platform.analytics_cache_file", "anypoint.platform.analytics_policy_violations_file",
        "anypoint.platform.analytics_mode"}) {
      System.clearProperty(property);
    }
  }

  @Test
  public void requestThroughTrackedApiIsQueuedAndPostedToThePlatform() {
    AnalyticsConnectorMessageNotificationListener listener = listener(false);
    Map<String, TypedValue<?>> variables = new HashMap<>();
    variables.put("clientId", new TypedValue<>("client-7", null));

    listener.onNotification(received());
    // A response like responded(200), but with a clientId variable, which the posted event
    // carries.
    listener.onNotification(new ConnectorMessageNotification(app.event(response(200), variables), app.source, 802));

    AnalyticsEventCaches cloud = caches.getCloudCaches().get();
    // One regular event and no violation, since no policy rejected the request.
    assertThat(cloud.getRegularEventsCache().size(), is(1));
    assertThat(cloud.getViolationsEventsCache().size(), is(0));
    poller(cloud.getRegularEventsCache(), EVENTS_PATH).run();

    assertThat(platform.posts(EVENTS_PATH), hasSize(1));
    String posted = platform.posts(EVENTS_PATH).get(0);
    assertThat(posted, containsString("\"apiVersionId\":4242"));
    assertThat(posted, containsString("\"verb\":\"GET\""));
    assertThat(posted, containsString("\"path\":\"/orders\""));
    assertThat(posted, containsString("\"statusCode\":200"));
    assertThat(posted, containsString("\"clientId\":\"client-7\""));
    assertThat(posted, containsString("\"orgId\":\"org-1\""));
    assertThat(posted, containsString("\"requestDisposition\":\"processed\""));
    // A successful post takes the event off the queue.
    assertThat(cloud.getRegularEventsCache().size(), is(0));
  }

  @Test
  public void untrackedOrUnknownFlowGivesNoEvent() {
    // With the app's undeployment started, the API service no longer gives its API for the flow,
    // so no event may be made.
    apiService.onUndeploymentStart(APP);
    AnalyticsConnectorMessageNotificationListener listener = listener(false);

    listener.onNotification(received());
    listener.onNotification(responded(200));

    assertThat(caches.getCloudCaches().get().getRegularEventsCache().size(), is(0));
  }

  @Test
  public void batchThePlatformCannotTakeStaysQueuedForTheNextRun() {
    AnalyticsConnectorMessageNotificationListener listener = listener(false);
    listener.onNotification(received());
    listener.onNotification(responded(200));
    AnalyticsEventCache cache = caches.getCloudCaches().get().getRegularEventsCache();

    // A 503 leaves the batch in the cache. The next run with a 200 posts it again, so the platform
    // sees two posts and the cache ends empty.
    platform.answerPosts(EVENTS_PATH, 503);
    poller(cache, EVENTS_PATH).run();
    assertThat(cache.size(), is(1));

    platform.answerPosts(EVENTS_PATH, 200);
    poller(cache, EVENTS_PATH).run();
    assertThat(cache.size(), is(0));
    assertThat(platform.posts(EVENTS_PATH), hasSize(2));
  }

  @Test
  public void requestRejectedByPolicyGoesThroughCollectorToViolationsQueue() {
    AnalyticsConnectorMessageNotificationListener listener = listener(false);
    NotificationListener<PolicyNotification> policyListener = policyListener();

    listener.onNotification(received());
    // The policy gets 200 from next but ends with 429, so the rejection is its own. The collector
    // holds the violation under EVENT_ID until the response arrives.
    policyListener.onNotification(new PolicyNotification(app.event(response(200)), app.source, 2103));
    policyListener.onNotification(new PolicyNotification(app.event(response(429)), app.source, 2104));
    assertThat(collector.getPolicyViolation(EVENT_ID).get().getPolicyId(), is("rate-limiting-1"));
    listener.onNotification(responded(429));

    AnalyticsEventCaches cloud = caches.getCloudCaches().get();
    assertThat(cloud.getRegularEventsCache().size(), is(0));
    assertThat(cloud.getViolationsEventsCache().size(), is(1));
    // Handling the response moves the violation to the violations queue and takes it out of the
    // collector.
    assertThat(collector.getPolicyViolation(EVENT_ID).isPresent(), is(false));
    poller(cloud.getViolationsEventsCache(), VIOLATIONS_PATH).run();
    String posted = platform.posts(VIOLATIONS_PATH).get(0);
    assertThat(posted, containsString("\"policyId\":\"rate-limiting-1\""));
    assertThat(posted, containsString("\"outcome\":\"VIOLATION\""));
    assertThat(posted, containsString("\"requestDisposition\":\"blocked\""));
  }

  @Test
  public void errorTheBackendAlreadyGaveIsNoViolation() {
    NotificationListener<PolicyNotification> policyListener = policyListener();

    // The error was already 500 before the policy ended, so the backend caused it, and no
    // violation is recorded.
    policyListener.onNotification(new PolicyNotification(app.event(response(500)), app.source, 2103));
    policyListener.onNotification(new PolicyNotification(app.event(response(500)), app.source, 2104));

    assertThat(collector.getPolicyViolation(EVENT_ID).isPresent(), is(false));
  }

  @Test
  public void serviceMeshSendsTheEventAsResponseHeader() {
    // The mode is set before the listener is built. tearDown clears it.
    System.setProperty("anypoint.platform.analytics_mode", "service_mesh");
    AnalyticsConnectorMessageNotificationListener listener = listener(true);
    AnalyticsFixture.ResponseAttributes attributes = response(200);

    listener.onNotification(received());
    listener.onNotification(new ConnectorMessageNotification(app.event(attributes), app.source, 802));

    String header = attributes.headers.get("x-mule-report");
    // The header is URL-safe Base64 of pipe-separated fields: org-1, legacy id 17, API 4242 and
    // the disposition. Nothing is queued for the platform.
    assertThat(new String(Base64.getUrlDecoder().decode(header), StandardCharsets.UTF_8), is("org-1|17|4242|null|processed|"));
    assertThat(caches.getCloudCaches().get().getRegularEventsCache().size(), is(0));
  }

  private AnalyticsConnectorMessageNotificationListener listener(boolean serviceMesh) {
    // One handler for the app, found through its component locator. serviceMesh selects the header
    // reporting.
    AnalyticsEventHandler handler =
        new AnalyticsEventHandlerManager(apiService, caches, client, collector, serviceMesh).create(APP, app.locator);
    return new AnalyticsConnectorMessageNotificationListener(handler);
  }

  @SuppressWarnings("unchecked")
  private NotificationListener<PolicyNotification> policyListener() {
    PolicyDefinition definition = new PolicyDefinition("rate-limiting-1", "1", new PolicyTemplateKey("g", "rate-limiting", "1.0.0"),
                                                       new ApiKey(API_ID), emptyList(), 1, new PolicyConfiguration(emptyMap()));
    // Only the policy definition is given. The listener reports violations of "rate-limiting-1" on
    // API 4242 to the collector.
    return new AnalyticsNotificationListenerSupplier(collector).supply(null, definition, null).get();
  }

  private ConnectorMessageNotification received() {
    return new ConnectorMessageNotification(app.event(request("GET", "/orders", "User-Agent", "curl/8")), app.source, 801);
  }

  private ConnectorMessageNotification responded(int statusCode) {
    return new ConnectorMessageNotification(app.event(response(statusCode)), app.source, 802);
  }

  private AnalyticsEventsPoller poller(AnalyticsEventCache cache, String path) {
    // The client supplier gives the same client as the handler's. Backoff comes from the default
    // gateway configuration.
    return new AnalyticsEventsPoller(cache, () -> client, path, 100,
                                     new BackoffConfiguration.Builder(new GatewayConfiguration()).build(),
                                     new PlatformBackoffBarrier());
  }
}
