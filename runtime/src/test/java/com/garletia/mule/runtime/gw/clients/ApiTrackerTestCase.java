package com.garletia.mule.runtime.gw.clients;

import static java.util.Collections.emptyList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTracker;
import com.garletia.mule.runtime.gw.deployment.tracking.DefaultApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;
import com.garletia.mule.runtime.gw.model.contracts.StandaloneApiContracts;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;

import apiplatform.standin.ApiPlatformStandIn;

/**
 * When an API is deployed, the tracker asks the platform (the stand-in) for it: its tracking info, SLAs and policy set
 * go to the tracking service, which applies the policies. An API the platform does not know (404) is untracked:
 * blocked, its policies removed, with {@code on_api_deleted=BLOCK_API}.
 */
public class ApiTrackerTestCase {

  /**
   * Registered with the platform in the first test, so the tracker receives its tracking info,
   * policies and SLAs.
   */
  private static final ApiKey API = new ApiKey(1L);
  /**
   * Never registered with the platform, so the tracker's request for this key gets a 404.
   */
  private static final ApiKey UNKNOWN_API = new ApiKey(2L);

  private ApiPlatformStandIn platform;
  private final ApiService apiService = mock(ApiService.class);
  private final PolicySetDeploymentService policySetDeploymentService = mock(PolicySetDeploymentService.class);
  private ApiTracker tracker;

  @Before
  public void setUp() throws Exception {
    platform = new ApiPlatformStandIn(0);
    // Set before the configuration and client are built below, so the client sends its requests to
    // this platform's address.
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    ApiPlatformSessionFactory sessionFactory =
        new ApiPlatformSessionFactory(new ApiPlatformClient(new GatewayConfiguration().platformClient()), new DefaultClientFactory());
    // Only apiService and policySetDeploymentService are kept as fields, because the tests stub
    // the first and verify the second; the cache and contract service are plain mocks.
    tracker = new ApiTracker(new DefaultApiTrackingService(apiService, policySetDeploymentService, mock(ApiConfigurationCache.class),
                                                           mock(ContractService.class),
                                                           new OnApiDeletedConfiguration(new GateKeeperConfiguration())),
                             sessionFactory);
  }

  @After
  public void tearDown() {
    platform.close();
    // Clearing both properties keeps one test's platform address and deletion mode from leaking
    // into the next test; ON_API_DELETED is set only in the unknown-API test.
    System.clearProperty(PlatformClientConfiguration.BASE_URI);
    System.clearProperty(OnApiDeletedConfiguration.ON_API_DELETED);
  }

  @Test
  public void deployedApiIsTrackedAndItsPoliciesApplied() throws Exception {
    // Policy 10 uses template rate-limiting at order 1 and is attached to API 1; "api-etag-1" is
    // the entity tag the tracking info must carry afterwards.
    platform.registerApi(1L, "api-etag-1",
                         "{\"trackingInfo\": {\"instanceName\": \"orders\", \"organizationId\": \"org-1\", \"environmentId\": \"env-1\"},"
                             + " \"policies\": [{\"id\": \"10\", \"version\": \"1\", \"templateKey\": {\"groupId\": \"g\", \"assetId\":"
                             + " \"rate-limiting\", \"version\": \"1.0.0\"}, \"apis\": [{\"id\": 1}], \"order\": 1, \"configuration\":"
                             + " {\"maximumRequests\": 5}, \"online\": true}],"
                             + " \"slas\": [{\"id\": 7, \"tiers\": [{\"maximumRequests\": 10, \"periodInMilliseconds\": 1000}]}]}");
    Api api = api(API);

    // Nothing below waits or polls, so the tracking and policy application must be done by the
    // time this call returns.
    tracker.onApiDeploymentSuccess(api);

    assertThat(api.getTrackingInfo().getInstanceName(), is("orders"));
    assertThat(api.getTrackingInfo().getApiEntityTag(), is("api-etag-1"));
    ArgumentCaptor<PolicySet> policySet = ArgumentCaptor.forClass(PolicySet.class);
    verify(policySetDeploymentService).policiesForApi(eq(API), policySet.capture());
    // Marks the set as received from the platform.
    assertThat(policySet.getValue().isFromPlatform(), is(true));
    assertThat(policySet.getValue().getPolicyDefinitions().get(0).getTemplateKey().getAssetId(), is("rate-limiting"));
    assertThat(policySet.getValue().getPolicyDefinitions().get(0).getOrder(), is(1));
  }

  @Test
  public void apiUnknownToThePlatformIsUntrackedAndBlocked() throws Exception {
    System.setProperty(OnApiDeletedConfiguration.ON_API_DELETED, "BLOCK_API");
    Api api = api(UNKNOWN_API);

    tracker.onApiDeploymentSuccess(api);

    verify(policySetDeploymentService).removeAll(UNKNOWN_API);
    // An untracked API only has its policies removed; no platform policy set may be applied to it.
    verify(policySetDeploymentService, never()).policiesForApi(any(), any());
  }

  /**
   * Stubs apiService so the tracking service finds the API under its key, as a deployed
   * application would provide it.
   */
  private Api api(ApiKey key) {
    Application application = mock(Application.class);
    when(application.getArtifactName()).thenReturn("orders-api");
    Api api = new Api(key, new ApiImplementation(key, application, mock(Flow.class), false), new StandaloneApiContracts(key, emptyList()));
    when(apiService.get(key)).thenReturn(Optional.of(api));
    return api;
  }
}
