package com.garletia.mule.runtime.gw.metrics;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.Host;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.processor.QueueEventProcessor;
import com.garletia.mule.runtime.gw.metrics.sender.MetricsSenderRunnable;
import com.garletia.mule.runtime.gw.metrics.serialization.EventMapper;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueueFactory;

import apiplatform.standin.ApiPlatformStandIn;

import java.util.ArrayDeque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Gateway metrics: API and policy deployment events are queued and the sender posts them to the
 * platform stand-in; a batch the platform cannot take stays queued for the next run.
 */
public class GatewayMetricsTestCase {

  private static final String METRICS_PATH = "/apigateway/ccs/v1/metrics";

  private ApiPlatformStandIn platform;
  private SizeLimitedQueue<Event> queue;
  private GatewayMetrics metrics;
  private MetricsSenderRunnable sender;

  @Before
  public void setUp() throws Exception {
    platform = new ApiPlatformStandIn(0);
    // Set before any configuration or client is built, so the client posts to this platform's
    // address.
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    GatewayConfiguration configuration = new GatewayConfiguration();
    // Room for 10 events. No test queues more than 4.
    queue = new SizeLimitedQueueFactory().createConcurrentCircularQueue(new ArrayDeque<>(10), 10);
    // The metrics write to the same queue the sender drains, so events reach the sender only
    // through this queue.
    metrics = new GatewayMetrics(new QueueEventProcessor(queue));
    sender = new MetricsSenderRunnable(new EventMapper("runtime-1"), queue, new ApiPlatformClient(configuration.platformClient()),
                                       new BackoffConfiguration.Builder(configuration).build(), new PlatformBackoffBarrier());
  }

  @After
  public void tearDown() {
    platform.close();
    // Cleared so that later tests do not see this base URI.
    System.clearProperty(PlatformClientConfiguration.BASE_URI);
  }

  @Test
  public void deploymentEventsArePostedToThePlatform() {
    metrics.apiDeployed(4242L, "orders-app", "default");
    metrics.policyDeployed(4242L, "rate-limiting-1", "g:rate-limiting:1.0.0", true);
    metrics.policyRemoved(4242L, "rate-limiting-1", "g:rate-limiting:1.0.0", true);
    metrics.apiUndeployed(4242L);

    // One run sends all four queued events in a single post, as the size-1 check shows.
    sender.run();

    assertThat(platform.posts(METRICS_PATH), hasSize(1));
    String posted = platform.posts(METRICS_PATH).get(0);
    assertThat(posted, containsString("\"runtimeId\":\"runtime-1\""));
    assertThat(posted, containsString("{\"type\":\"api_deployed\""));
    assertThat(posted, containsString("\"applicationName\":\"orders-app\""));
    // policyDeployed appears on the wire as "policy_applied", not "policy_deployed".
    assertThat(posted, containsString("{\"type\":\"policy_applied\""));
    assertThat(posted, containsString("\"policyGav\":\"g:rate-limiting:1.0.0\""));
    assertThat(posted, containsString("{\"type\":\"policy_removed\""));
    assertThat(posted, containsString("{\"type\":\"api_undeployed\""));
    // An accepted post empties the queue.
    assertThat(queue.isEmpty(), is(true));
  }

  @Test
  public void eventsStayQueuedWhileThePlatformIsOut() {
    metrics.apiDeployed(4242L, "orders-app", "default");
    // A 503 answer is treated as not taken, so the event must stay queued.
    platform.answerPosts(METRICS_PATH, 503);

    sender.run();
    assertThat(queue.size(), is(1));

    platform.answerPosts(METRICS_PATH, 200);
    sender.run();
    assertThat(queue.isEmpty(), is(true));
    // Both attempts are recorded: the refused post and the resend of the same event.
    assertThat(platform.posts(METRICS_PATH), hasSize(2));
  }

  @Test
  public void adapterRecordsApiAndPolicyDeploymentsAndSendsThemOnceConnected() throws Exception {
    ApiKey apiKey = new ApiKey(4242L);
    GatewayConfiguration configuration = new GatewayConfiguration();
    Host host = new Host();
    DefaultApiService apiService = new DefaultApiService(host);
    host.addDeploymentListener(apiService);
    DefaultPolicyDeploymentTracker policyTracker = new DefaultPolicyDeploymentTracker();

    // get() needs metrics on. With metrics_enabled "false" the factory returns an empty Optional,
    // as metricsOffGivesNoAdapter shows.
    GatewayMetricsAdapter adapter = new GatewayMetricsFactory()
        .from("runtime-1", new ApiPlatformClient(configuration.platformClient()), configuration, host, apiService, policyTracker)
        .get();
    try {
      host.deploy("orders-app", apiKey);
      PolicyDefinition policy = new PolicyDefinition("rate-limiting-1", "1", new PolicyTemplateKey("g", "rate-limiting", "1.0.0"),
                                                     apiKey, emptyList(), 1, new PolicyConfiguration(emptyMap()));
      policyTracker.policyDeployed(apiKey, new PolicyDeploymentStatus(new PolicyDefinitionDeploymentStatus(policy)));
      // Starting the undeployment is what yields the api_undeployed event checked below.
      apiService.onUndeploymentStart("orders-app");
      // The events recorded above are only expected to reach the platform after this call.
      adapter.onClientConnected();

      // Sending happens in the background after connection, so this polls every 50 ms for up to 10
      // s.
      long deadline = System.currentTimeMillis() + 10000;
      while (platform.posts(METRICS_PATH).isEmpty() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50);
      }
      // If nothing arrived before the deadline, get(0) throws and the test fails.
      String posted = platform.posts(METRICS_PATH).get(0);
      assertThat(posted, containsString("{\"type\":\"api_deployed\""));
      assertThat(posted, containsString("\"policyGav\":\"g:rate-limiting:1.0.0\""));
      assertThat(posted, containsString("{\"type\":\"api_undeployed\""));
    } finally {
      // Disposed in finally so background sending stops even when an assertion fails.
      adapter.dispose();
    }
  }

  @Test
  public void metricsOffGivesNoAdapter() {
    // Set before the configuration is built and cleared in finally so other tests keep metrics on.
    System.setProperty("anypoint.platform.metrics_enabled", "false");
    try {
      GatewayConfiguration configuration = new GatewayConfiguration();
      Host host = new Host();
      // The client is null. With metrics off, the factory returns no adapter without failing on
      // it.
      assertThat(new GatewayMetricsFactory().from("runtime-1", null, configuration, host, new DefaultApiService(host),
                                                  new DefaultPolicyDeploymentTracker())
          .isPresent(), is(false));
    } finally {
      System.clearProperty("anypoint.platform.metrics_enabled");
    }
  }

  @Test
  public void nothingQueuedPostsNothing() {
    // An empty queue must produce no post at all, not an empty batch.
    sender.run();

    assertThat(platform.posts(METRICS_PATH), hasSize(0));
  }
}
