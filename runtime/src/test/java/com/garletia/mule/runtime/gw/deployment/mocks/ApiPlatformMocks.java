/*
 * Builds a shared set of Mockito mocks for the gateway's platform polling tests and assembles the
 * clients, APIs and keep-alive runnables from them. All three runnables share one tracking service
 * and one session factory, whose create() always returns the same session mock. Stubs set through
 * this fixture therefore reach whichever runnable a test runs. The chainable setup methods return
 * this. Methods that walk api.getTrackingInfo() or api.getImplementation() rely on
 * createExpectations having stubbed those chains first. Without it, the unstubbed Api mock returns
 * null and the call throws a NullPointerException.
 */
package com.garletia.mule.runtime.gw.deployment.mocks;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.dto.keepalive.GateKeeperStatusDto;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.client.dto.keepalive.PolicyStatusDto;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.KeepAlivePayloadFactory;
import com.garletia.mule.runtime.gw.deployment.runnable.ApiKeepAliveRunnable;
import com.garletia.mule.runtime.gw.deployment.runnable.ApisRunnable;
import com.garletia.mule.runtime.gw.deployment.runnable.ClientsRunnable;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;
import com.garletia.mule.runtime.gw.model.contracts.ShardedApiContracts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;

public class ApiPlatformMocks {

    public static final String ORG_ID = "orgId";
    public static final String ENV_ID = "envId";
    /**
     * One payload is built once: its eTag supplies KEEP_ALIVE_TAG, and keepAliveRunnable stubs the
     * payload factory to return it for any argument.
     */
    public static final KeepAliveDto KEEP_ALIVE_PAYLOAD = new KeepAliveDto(new GateKeeperStatusDto(false, "DISABLED"), Collections.singletonList(new PolicyStatusDto("1", true, "version", "currentVersion", "DEPLOYMENT_SUCCESS")), null);
    public static final String KEEP_ALIVE_TAG = KEEP_ALIVE_PAYLOAD.eTag();
    /**
     * Null tag for tests that compare against a tracking info with no keep-alive tag recorded.
     */
    public static final String NO_KEEP_ALIVE_TAG = null;

    private final ApiPlatformSession platformSession;
    private final ApiService apiService;
    private final ApiPlatformSessionFactory platformSessionFactory;
    private final BackoffBarrier backoffBarrier;
    private final BackoffConfiguration backoffConfiguration;
    private final KeepAlivePayloadFactory keepAlivePayloadFactory;
    /**
     * Not final, but assigned only in the constructor, so api() and secondApi() always return the
     * same two mocks.
     */
    private Api api;
    private Api secondApi;
    private ApiTrackingService apiTrackingService;

    public ApiPlatformMocks() {
        this.apiTrackingService = mock(ApiTrackingService.class);
        this.apiService = mock(ApiService.class);
        this.api = mock(Api.class);
        this.secondApi = mock(Api.class);
        this.platformSessionFactory = mock(ApiPlatformSessionFactory.class);
        this.platformSession  = mock(ApiPlatformSession.class);
        this.keepAlivePayloadFactory = mock(KeepAlivePayloadFactory.class);
        // Tests stub getApiClients and getApi on session(), and the runnables reach that same
        // object through the factory.
        when(platformSessionFactory.create()).thenReturn(platformSession);
        // The metadata reports no requests, so the runnables see an empty session history.
        when(platformSession.metadata()).thenReturn(emptySessionMetadata());

        // The barrier returns false for every metadata and configuration pair.
        backoffBarrier = (metadata, configuration) -> false;
        // Backoff settings come from a GatewayConfiguration built with its no-argument
        // constructor.
        backoffConfiguration = new BackoffConfiguration.Builder(new GatewayConfiguration()).build();
    }

    private SessionMetadata emptySessionMetadata() {
        // requests() and getCount always return 0 and statusCodes() returns a new empty list on
        // each call, so callers may modify it without affecting later calls.
        return new SessionMetadata() {
            @Override
            public int requests() {
                return 0;
            }

            @Override
            public List<Integer> statusCodes() {
                return new ArrayList<>();
            }

            @Override
            public int getCount(int responseCode) {
                return 0;
            }
        };
    }

    public ClientsRunnable clientsRunnable() {
        // A new PlatformClientsRetriever is built on each call, but it shares the factory and
        // tracking service mocks with the runnable.
        return new ClientsRunnable(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration, new PlatformClientsRetriever(platformSessionFactory, apiTrackingService, new DefaultClientFactory()));
    }

    public ApisRunnable apisRunnable() {
        return new ApisRunnable(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration);
    }

    public ApiKeepAliveRunnable keepAliveRunnable() throws IOException {
        // any() lets the stub answer whatever the runnable passes to create, always with
        // KEEP_ALIVE_PAYLOAD.
        when(keepAlivePayloadFactory.create(any())).thenReturn(KEEP_ALIVE_PAYLOAD);
        return new ApiKeepAliveRunnable(apiTrackingService, platformSessionFactory, keepAlivePayloadFactory, backoffBarrier, backoffConfiguration);
    }

    public ApiPlatformSession session() { return platformSession; }

    public ApiService apiService() {
        return apiService;
    }

    public ApiTrackingService apiTrackingService() { return apiTrackingService; }

    public ApiPlatformMocks singleTrackedApi() {
        // newArrayList returns a fresh mutable list. A later call to multipleTrackedApis replaces
        // this stub, because Mockito uses the most recent stubbing.
        when(apiTrackingService.getTrackedApis()).thenReturn(newArrayList(api()));
        return this;
    }

    public ApiPlatformMocks multipleTrackedApis() {
        when(apiTrackingService.getTrackedApis()).thenReturn(newArrayList(api(), secondApi()));
        return this;
    }

    public ApiPlatformMocks singleApiFetchContracts() {
        // Both lists are stubbed, so the api counts as tracked and as needing contracts.
        singleTrackedApi();
        when(apiTrackingService.getTrackedApisRequiringContracts()).thenReturn(newArrayList(api()));
        return this;
    }

    public ApiPlatformMocks multipleApisFetchContracts() {
        multipleTrackedApis();
        when(apiTrackingService.getTrackedApisRequiringContracts()).thenReturn(newArrayList(api(), secondApi()));
        return this;
    }

    public ApiPlatformMocks stoppedApi() {
        // Needs createExpectations first, since the chain must already end in a MuleContext mock.
        // This later stub overrides the true set there.
        when(api.getImplementation().getFlow().getMuleContext().isStarted()).thenReturn(false);
        return this;
    }

    public ApiPlatformMocks keepAliveSent() {
        // The tracking info's keep-alive tag then equals the payload's eTag, so the api looks as
        // if this exact payload was already sent.
        when(api.getTrackingInfo().getKeepAliveEntityTag()).thenReturn(KEEP_ALIVE_TAG);
        return this;
    }

    public Api api() {
        return this.api;
    }

    public Api secondApi() { return this.secondApi;}

    public ApiPlatformMocks getApiClientsReturns(Api api, ApiClientsResponse apiClientsResponse) {
        // The four values are read when the stub is set, and Mockito matches them by equality. Any
        // tracking info values changed afterwards, or an unstubbed entity tag (null on a mock),
        // must match what the runnable later passes.
        TrackingInfo trackingInfo = api.getTrackingInfo();
        when(platformSession.getApiClients(trackingInfo.getOrganizationId(), trackingInfo.getEnvironmentId(), trackingInfo.getId(), trackingInfo.getContractsEntityTag())).thenReturn(apiClientsResponse);
        return this;
    }

    public ApiPlatformMocks getApiClientsThrows(Api api, Exception cause) {
        TrackingInfo trackingInfo = api.getTrackingInfo();
        // Same argument matching as getApiClientsReturns, but the call throws the given exception.
        when(platformSession.getApiClients(trackingInfo.getOrganizationId(), trackingInfo.getEnvironmentId(), trackingInfo.getId(), trackingInfo.getContractsEntityTag())).thenThrow(cause);
        return this;
    }

    public ApiPlatformMocks getApiReturns(Api api, ApiResponse apiResponse) {
        // Mocks use identity for equality by default, so this stub answers only for the exact Api
        // instance passed.
        when(platformSession.getApi(api)).thenReturn(apiResponse);
        return this;
    }

    public ApiPlatformMocks getApiThrows(Api api, Exception cause) {
        when(platformSession.getApi(api)).thenThrow(cause);
        return this;
    }

    public void createLightExpectations() {
        // Stubs only the two keys, for tests whose code reads nothing else from the apis.
        when(api.getKey()).thenReturn(API_KEY);
        when(secondApi.getKey()).thenReturn(API_KEY_2);
    }

    public void createExpectations() {
        // Each api gets its own TrackingInfo, ShardedApiContracts and implementation chain. Both
        // share ORG_ID and ENV_ID and differ only in key and id.
        when(api.getContracts()).thenReturn(mock(ShardedApiContracts.class));
        when(api.getKey()).thenReturn(API_KEY);
        when(api.getTrackingInfo()).thenReturn(mock(TrackingInfo.class));
        // The tracking id is taken from API_KEY.id(), so key and tracking id always agree.
        when(api.getTrackingInfo().getId()).thenReturn(API_KEY.id());
        when(api.getTrackingInfo().getEnvironmentId()).thenReturn(ENV_ID);
        when(api.getTrackingInfo().getOrganizationId()).thenReturn(ORG_ID);
        when(api.getContracts()).thenReturn(mock(ShardedApiContracts.class));
        when(api.getImplementation()).thenReturn(mock(ApiImplementation.class));
        when(api.getImplementation().getFlow()).thenReturn(mock(Flow.class));
        when(api.getImplementation().getFlow().getMuleContext()).thenReturn(mock(MuleContext.class));
        // Started is the baseline state; stoppedApi switches only the first api to false.
        when(api.getImplementation().getFlow().getMuleContext().isStarted()).thenReturn(true);

        // The second api repeats the first api's setup with API_KEY_2, giving multi-api tests two
        // independent mocks.
        when(secondApi.getKey()).thenReturn(API_KEY_2);
        when(secondApi.getTrackingInfo()).thenReturn(mock(TrackingInfo.class));
        when(secondApi.getTrackingInfo().getId()).thenReturn(API_KEY_2.id());
        when(secondApi.getTrackingInfo().getEnvironmentId()).thenReturn(ENV_ID);
        when(secondApi.getTrackingInfo().getOrganizationId()).thenReturn(ORG_ID);
        when(secondApi.getContracts()).thenReturn(mock(ShardedApiContracts.class));
        when(secondApi.getImplementation()).thenReturn(mock(ApiImplementation.class));
        when(secondApi.getImplementation().getFlow()).thenReturn(mock(Flow.class));
        when(secondApi.getImplementation().getFlow().getMuleContext()).thenReturn(mock(MuleContext.class));
        when(secondApi.getImplementation().getFlow().getMuleContext().isStarted()).thenReturn(true);
    }

}
