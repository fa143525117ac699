package com.garletia.mule.runtime.gw.clients;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.GatewayClientsPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.tracking.DefaultApiTrackingService;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.ApiTrackingInfo;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.model.contracts.StandaloneApiContracts;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;

import apiplatform.standin.ApiPlatformStandIn;

/**
 * The clients poller fetches the clients of each tracked API needing contracts from the API platform (over HTTP,
 * from the stand-in): the sharded endpoint is missing there, so it falls back to the client list, hands the
 * contracts (clients without an id dropped) to the tracking service, which stores them and the list's entity tag
 * on the API; the next poll sends that tag, gets "not modified" and hands nothing.
 */
public class GatewayClientsPollerTestCase {

  private static final ApiKey API = new ApiKey(1L);
  private static final String CLIENTS_FETCH_MODE = "anypoint.platform.clients_fetch_mode";
  /**
   * Built from org-1, env-1 and API id 1, which must match the tracking info given to the API in
   * setUp.
   */
  private static final String CLIENTS_PATH = "/apigateway/ccs/v1/organizations/org-1/environments/env-1/apis/1/clients";

  private ApiPlatformStandIn platform;
  private ApiPlatformSessionFactory sessionFactory;
  private final ApiService apiService = mock(ApiService.class);
  private ApiTrackingService trackingService;
  private Api api;

  @Before
  public void setUp() throws Exception {
    platform = new ApiPlatformStandIn(0);
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    // A short poll frequency, so the second poll comes well within the 15000 ms verification
    // timeouts.
    System.setProperty(PlatformClientConfiguration.CLIENTS_POLL_FREQUENCY, "1");
    // Makes the poller try the sharded endpoint first and fall back to the plain client list; the
    // platform lacks the shards endpoint.
    System.setProperty(CLIENTS_FETCH_MODE, "fallback");
    GatewayConfiguration configuration = new GatewayConfiguration();
    sessionFactory = new ApiPlatformSessionFactory(new ApiPlatformClient(configuration.platformClient()), new DefaultClientFactory());
    Application application = mock(Application.class);
    when(application.getArtifactName()).thenReturn("orders-api");
    api = new Api(API, new ApiImplementation(API, application, mock(Flow.class), false), new StandaloneApiContracts(API, emptyList()));
    // Supplies the organization and environment ids used in the clients path. Without tracking
    // info the API would not name any platform path.
    api.updateTrackingInfo(new ApiTrackingInfo(1L, "orders", "group", "orders-api", "1.0.0", "org-1", "env-1", "http", null,
                                               null, null, null, "orders-api", "1.0.0"));
    when(apiService.get(API)).thenReturn(Optional.of(api));
    trackingService = spy(new DefaultApiTrackingService(apiService, mock(PolicySetDeploymentService.class),
                                                        mock(ApiConfigurationCache.class), mock(ContractService.class),
                                                        new OnApiDeletedConfiguration(new GateKeeperConfiguration())));
    // doReturn stubs the spy without running the real method, and makes every poll see this one
    // API, whatever its tracked state.
    doReturn(singletonList(api)).when(trackingService).getTrackedApisRequiringContracts();
  }

  @After
  public void tearDown() {
    platform.close();
    System.clearProperty(PlatformClientConfiguration.BASE_URI);
    System.clearProperty(PlatformClientConfiguration.CLIENTS_POLL_FREQUENCY);
    System.clearProperty(CLIENTS_FETCH_MODE);
  }

  @Test
  public void pollsClientsFallingBackFromShardsThenNotModified() throws Exception {
    // The second client has a null id and must be dropped; "etag-1" is the tag the first poll must
    // pass on and later send back.
    platform.registerApiClients("org-1", "env-1", 1L, "etag-1",
                                "[{\"id\": \"client-1\", \"secret\": \"s3cret\", \"name\": \"Orders app\", \"slaTierId\": \"2\"},"
                                    + " {\"id\": null, \"secret\": \"orphan\"}]");
    // The poller and the retriever share the spied tracking service, so every clientsPolling call
    // can be verified.
    GatewayClientsPoller poller = new GatewayClientsPoller(new GatewayConfiguration(), trackingService, sessionFactory,
                                                           BackoffScheduler::new, new BackoffConfigurationSupplier(),
                                                           new PlatformClientsRetriever(sessionFactory, trackingService,
                                                                                        new DefaultClientFactory()));
    try {
      poller.schedule();

      @SuppressWarnings("unchecked")
      ArgumentCaptor<List<LightweightContract>> contracts = ArgumentCaptor.forClass(List.class);
      // The poll runs on the scheduler's thread, so the verification waits up to 15000 ms instead
      // of checking at once.
      verify(trackingService, timeout(15000)).clientsPolling(eq(API), contracts.capture(), eq("etag-1"));
      // Each contract maps to "id/slaId". contains() needs exactly one element, "client-1/2",
      // which proves the client without an id was left out.
      assertThat(contracts.getValue().stream().map(c -> c.client().id() + "/" + c.slaId()).collect(Collectors.toList()),
                 contains("client-1/2"));

      verify(trackingService, timeout(15000).times(2)).getTrackedApisRequiringContracts();
      // the second run began, so the first one (same thread) stored the contracts
      assertThat(api.getContracts().validate("client-1", "s3cret").id(), is("client-1"));
      // Three requests are expected: the sharded POST, the fallback GET, and the second poll's GET
      // carrying the tag.
      waitForRequests(3);
      assertThat(platform.requests().subList(0, 3), contains("POST " + CLIENTS_PATH + "/shards", "GET " + CLIENTS_PATH,
                                                             "GET " + CLIENTS_PATH));
      // The plain verify means exactly once, so the "not modified" answer to the second poll
      // handed nothing to the tracking service.
      verify(trackingService).clientsPolling(eq(API), anyList(), anyString());
    } finally {
      // Shut down in finally so the scheduler stops polling even when an assertion fails.
      poller.shutdown();
    }
  }

  @Test
  public void apiUnknownToThePlatformIsReportedInTheSessionMetadata() {
    // No clients are registered for API 1 here. Both the sharded POST and the fallback GET answer
    // 404, and both codes go into the metadata in that order.
    SessionMetadata metadata = new PlatformClientsRetriever(sessionFactory, trackingService, new DefaultClientFactory())
        .retrieve(singletonList(api));

    assertThat(metadata.statusCodes(), contains(404, 404));
    verify(trackingService, never()).clientsPolling(any(), anyList(), any());
  }

  /**
   * Returns quietly at the 15000 ms deadline or on interrupt, so a shortfall shows up as the
   * assertion after the call failing.
   */
  private void waitForRequests(int count) {
    long deadline = System.currentTimeMillis() + 15000;
    while (platform.requests().size() < count && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // Restores the interrupt flag cleared by the exception, so the caller can still see it.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
