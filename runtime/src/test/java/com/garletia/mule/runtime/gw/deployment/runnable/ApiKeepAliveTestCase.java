package com.garletia.mule.runtime.gw.deployment.runnable;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.GatewayKeepAlivePoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.KeepAlivePayloadFactory;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.ApiTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;
import com.garletia.mule.runtime.gw.model.contracts.StandaloneApiContracts;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;

import apiplatform.standin.ApiPlatformStandIn;

/**
 * The keep-alive poller tells the platform (the stand-in, over HTTP) that each tracked API is alive here: the first
 * keep-alive carries the API's state (gatekeeper, policies, contracts entity tag), the next ones only say it is alive
 * until the state changes. A failing API (unknown to the platform) does not stop the others and its status code goes
 * to the session metadata; a stopped application's API is not kept alive.
 */
public class ApiKeepAliveTestCase {

  private static final ApiKey API = new ApiKey(1L);

  private ApiPlatformStandIn platform;
  private ApiPlatformSessionFactory sessionFactory;
  private final ApiTrackingService trackingService = mock(ApiTrackingService.class);
  /**
   * A real tracker, so the policies section of the first keep-alive comes from the status recorded
   * in setUp.
   */
  private final DefaultPolicyDeploymentTracker policyDeploymentTracker = new DefaultPolicyDeploymentTracker();

  @Before
  public void setUp() throws Exception {
    platform = new ApiPlatformStandIn(0);
    // APIs 2 and 3 are deliberately left unregistered. The second test relies on that to get a 404
    // for API 2.
    platform.registerApi(1L, "api-etag-1", "{}");
    // Both properties must be set before any GatewayConfiguration is built below. The short
    // frequency lets several keep-alives arrive well within waitFor's deadline.
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    System.setProperty(PlatformClientConfiguration.API_KEEP_ALIVE_FREQUENCY, "1");
    sessionFactory = new ApiPlatformSessionFactory(new ApiPlatformClient(new GatewayConfiguration().platformClient()),
                                                   new DefaultClientFactory());
    PolicyDefinition policy = new PolicyDefinition("policy-1", "1.0.0", new PolicyTemplateKey("group", "rate-limiting", "1.0.0"),
                                                   API, emptyList(), 1, new PolicyConfiguration(emptyMap()));
    PolicyDefinitionDeploymentStatus deployed =
        new PolicyDefinitionDeploymentStatus(policy, PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_SUCCESS, null);
    // Recorded before any poller exists, so the very first keep-alive already lists policy-1 as
    // deployed.
    policyDeploymentTracker.policyDeployed(API, new PolicyDeploymentStatus(deployed, Optional.of(deployed)));
  }

  @After
  public void tearDown() {
    platform.close();
    System.clearProperty(PlatformClientConfiguration.BASE_URI);
    System.clearProperty(PlatformClientConfiguration.API_KEEP_ALIVE_FREQUENCY);
  }

  @Test
  public void stateSentOnceThenOnlyWhenItChanges() throws Exception {
    Api api = api(1L, true);
    api.updateContractsTrackingInfo("contracts-etag-1");
    track(api);
    // A real scheduler factory, so keep-alives run on their own timer. The finally block shuts it
    // down even when an assertion fails, so it never outlives the test.
    GatewayKeepAlivePoller poller = new GatewayKeepAlivePoller(new GatewayConfiguration(), trackingService, policyDeploymentTracker,
                                                               sessionFactory, BackoffScheduler::new,
                                                               new BackoffConfigurationSupplier());
    try {
      poller.schedule();
      // Fetched once, before waiting, so this list must reflect keep-alives that arrive later.
      List<String> keepAlives = platform.keepAlives(1L);
      waitFor(keepAlives, 2);
      assertThat(keepAlives.get(0), containsString("\"policies\":[{\"policyId\":\"policy-1\",\"online\":true,"
          + "\"targetVersion\":\"1.0.0\",\"currentVersion\":\"1.0.0\",\"status\":\"DEPLOYMENT_SUCCESS\"}]"));
      assertThat(keepAlives.get(0), containsString("\"contracts\":\"contracts-etag-1\""));
      // An empty body means the state has not changed since the first keep-alive, so only liveness
      // is reported.
      assertThat(keepAlives.get(1), is(""));
      // The entity tag is stored once the first keep-alive succeeds. Later keep-alives stay empty
      // until the state changes.
      assertThat(api.getTrackingInfo().getKeepAliveEntityTag(), not(nullValue()));

      api.updateContractsTrackingInfo("contracts-etag-2");
      // Snapshot of the count. The first keep-alive recorded after it must carry the new contracts
      // tag in full.
      int sent = keepAlives.size();
      waitFor(keepAlives, sent + 1);
      assertThat(keepAlives.get(sent), containsString("\"contracts\":\"contracts-etag-2\""));
    } finally {
      poller.shutdown();
    }
  }

  @Test
  public void failingApiDoesNotStopTheOthersAndStoppedOnesAreSkipped() {
    Api unknown = api(2L, true);
    Api stopped = api(3L, false);
    Api known = api(1L, true);
    // The order matters: unknown comes first, so its 404 precedes the 200 for the known API.
    track(unknown, stopped, known);
    // Built and run once synchronously, with no scheduler, so exactly one round of keep-alives is
    // sent.
    ApiKeepAliveRunnable runnable =
        new ApiKeepAliveRunnable(trackingService, sessionFactory,
                                 new KeepAlivePayloadFactory(trackingService, policyDeploymentTracker,
                                                             new GatewayConfiguration().gateKeeper()),
                                 new PlatformBackoffBarrier(),
                                 new BackoffConfigurationSupplier().forScheduling(new GatewayConfiguration()));

    // contains is exact and ordered. The stopped API must add no status code at all, and the 404
    // must not abort the loop before API 1.
    assertThat(runnable.execute().statusCodes(), contains(404, 200));
    assertThat(platform.keepAlives(1L).size(), is(1));
    // No entity tag is stored for the API whose keep-alive failed.
    assertThat(unknown.getTrackingInfo().getKeepAliveEntityTag(), nullValue());
    assertThat(platform.keepAlives(3L), empty());
  }

  private void track(Api... apis) {
    // Both lookups return the same APIs. Each call to track replaces the stubs left by an earlier
    // call.
    when(trackingService.getTrackedApis()).thenReturn(Arrays.asList(apis));
    when(trackingService.getTrackedApisRequiringContracts()).thenReturn(Arrays.asList(apis));
  }

  private Api api(long id, boolean started) {
    ApiKey key = new ApiKey(id);
    // Deep stubs let getMuleContext().isStarted() be stubbed in one chain. false marks the
    // application as stopped.
    Flow flow = mock(Flow.class, RETURNS_DEEP_STUBS);
    when(flow.getMuleContext().isStarted()).thenReturn(started);
    Api api = new Api(key, new ApiImplementation(key, mock(Application.class), flow, false), new StandaloneApiContracts(key, emptyList()));
    api.updateTrackingInfo(new ApiTrackingInfo(id, "orders", "group", "orders-api", "1.0.0", "org-1", "env-1", "http", null,
                                               null, null, null, "orders-api", "1.0.0"));
    return api;
  }

  private static void waitFor(List<String> received, int count) throws InterruptedException {
    // A 15000 ms deadline polled every 50 ms. The final assertion turns a timeout into a named
    // failure rather than a hang.
    long deadline = System.currentTimeMillis() + 15000;
    while (received.size() < count && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    assertThat("keep-alives received", received.size() >= count, is(true));
  }
}
