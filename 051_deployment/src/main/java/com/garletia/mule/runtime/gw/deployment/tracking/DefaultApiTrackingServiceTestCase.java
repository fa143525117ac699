/*
 * Unit tests for DefaultApiTrackingService, built over Mockito mocks of its collaborators. setUp
 * makes apiService.get(API_KEY) return the api mock and gives four Api mocks fixed tracking
 * states: two tracked, one untracked, one failed. Each test then calls one service method and
 * either verifies the calls it made on the mocks or checks how it filtered the API list. The
 * on-API-deleted behaviour is switched by a system property that one test sets and clears around
 * its call.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.mule.runtime.gw.model.NoTrackingInfo.trackingFailed;
import static com.garletia.mule.runtime.gw.model.NoTrackingInfo.untracked;
import static java.util.Optional.of;
import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertThat;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

import java.util.List;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;

@RunWith(MockitoJUnitRunner.class)
public class DefaultApiTrackingServiceTestCase extends AbstractMuleTestCase {

    @Mock
    private ApiService apiService;

    @Mock
    private PolicySetDeploymentService policySetDeploymentService;

    @Mock
    private ApiConfigurationCache apiConfigurationCache;

    @Mock
    private ContractSnapshots contractSnapshots;

    @Mock
    private ContractService contractService;

    /**
     * Deep stubs let setUp stub the chained call api.getTrackingInfo().isTracked() in one line,
     * which a plain mock would not allow.
     */
    @Mock(answer = RETURNS_DEEP_STUBS)
    private Api api;

    @Mock(answer = RETURNS_DEEP_STUBS)
    private Api anotherApi;

    @Mock
    private Api untrackedApi;

    @Mock
    private Api failedApi;

    private ApiTrackingService service;

    @Before
    public void setUp() {
        // The test that sets the on_api_deleted property does so after this constructor has run.
        // Its block behaviour can only show up if the value is looked up when apiUntracked runs.
        service = new DefaultApiTrackingService(apiService, policySetDeploymentService, apiConfigurationCache, contractSnapshots, contractService, new OnApiDeletedConfiguration(new GateKeeperConfiguration()));
        when(apiService.get(API_KEY)).thenReturn(Optional.of(api));
        when(api.getKey()).thenReturn(API_KEY);
        when(api.getTrackingInfo().isTracked()).thenReturn(true);
        when(anotherApi.getTrackingInfo().isTracked()).thenReturn(true);
        // The untracked and failed mocks return real NoTrackingInfo values rather than mocks. The
        // later verify calls that pass untracked() or trackingFailed() rely on these values
        // comparing equal.
        when(untrackedApi.getTrackingInfo()).thenReturn(untracked());
        when(failedApi.getTrackingInfo()).thenReturn(trackingFailed());
    }

    @Test
    public void apiTracked() {
        TrackingInfo trackingInfo = mock(TrackingInfo.class);
        PolicySet policySet = mock(PolicySet.class);
        List<Sla> slas = newArrayList(mock(Sla.class));

        // A single apiTracked call is expected to update the API and also to reach the cache, the
        // policy deployment service and the contract snapshots with the same arguments.
        service.apiTracked(API_KEY, trackingInfo, policySet, slas);

        verify(api).updateTrackingInfo(trackingInfo);
        verify(apiConfigurationCache).set(API_KEY, policySet, slas);
        verify(policySetDeploymentService).policiesForApi(API_KEY, policySet);
        verify(contractSnapshots).slas(API_KEY, slas);
    }

    @Test
    public void apiUntrackedAndBlocked() {
        try {
            // The property must be cleared in finally, or BLOCK_API would leak into later tests
            // that rely on the unset default.
            System.setProperty("anypoint.platform.policies.on_api_deleted", "BLOCK_API");

            service.apiUntracked(API_KEY);

            verify(api).updateTrackingInfo(untracked());
            verify(apiConfigurationCache).remove(API_KEY);
            verify(policySetDeploymentService).removeAll(API_KEY);
        } finally {
            System.clearProperty("anypoint.platform.policies.on_api_deleted");
        }
    }

    @Test
    public void apiUntrackedAndKept() {
        PolicySet policySet = mock(PolicySet.class);
        // With the property unset, the cached policy set is expected to be redeployed rather than
        // removed, so the cache is stubbed to supply one.
        when(apiConfigurationCache.getPolicies(API_KEY)).thenReturn(of(policySet));

        service.apiUntracked(API_KEY);

        verify(api).updateTrackingInfo(untracked());
        verify(policySetDeploymentService).policiesForApi(API_KEY, policySet);
    }

    @Test
    public void apiTrackingFailed() {
        PolicySet policySet = mock(PolicySet.class);
        when(apiConfigurationCache.getPolicies(API_KEY)).thenReturn(of(policySet));
        // The current state is untracked, so marking the API as failed is a real change and
        // triggers a redeploy of the cached policies.
        when(api.getTrackingInfo()).thenReturn(untracked());

        service.apiTrackingFailed(API_KEY);

        verify(api).updateTrackingInfo(trackingFailed());
        verify(policySetDeploymentService).policiesForApi(API_KEY, policySet);
    }

    @Test
    public void apiTrackingFailedAfterItAlreadyFailed() {
        PolicySet policySet = mock(PolicySet.class);
        when(apiConfigurationCache.getPolicies(API_KEY)).thenReturn(of(policySet));
        // The API is already failed, so a repeated failure must neither update the tracking info
        // again nor redeploy policies.
        when(api.getTrackingInfo()).thenReturn(trackingFailed());

        service.apiTrackingFailed(API_KEY);

        verify(api, never()).updateTrackingInfo(trackingFailed());
        verify(policySetDeploymentService, never()).policiesForApi(API_KEY, policySet);
    }

    @Test
    public void getTrackedApis() {
        // Of the four APIs only api and anotherApi report isTracked() as true.
        when(apiService.getApis()).thenReturn(newArrayList(api, anotherApi, untrackedApi, failedApi));

        List<Api> trackedApis = service.getTrackedApis();

        // contains checks both the exact elements and their order, so the filter must keep the
        // order of apiService.getApis().
        assertThat(trackedApis, contains(api, anotherApi));
    }

    @Test
    public void getFailedApis() {
        when(apiService.getApis()).thenReturn(newArrayList(api, anotherApi, untrackedApi, failedApi));
        List<Api> failedApis = service.getFailedTrackingApis();

        assertThat(failedApis, contains(failedApi));
    }

    @Test
    public void getTrackedApisRequiringContracts() {
        ApiKey anotherApiKey = mock(ApiKey.class);
        ApiKey untrackedApiKey = mock(ApiKey.class);
        ApiKey failedApiKey = mock(ApiKey.class);
        when(anotherApi.getKey()).thenReturn(anotherApiKey);
        when(untrackedApi.getKey()).thenReturn(untrackedApiKey);
        when(failedApi.getKey()).thenReturn(failedApiKey);

        // anotherApi is tracked but missing from the contract list, while untrackedApi and
        // failedApi are listed but not tracked. Only api is both tracked and listed, so only api
        // is expected back.
        when(contractService.trackedApis()).thenReturn(newArrayList(API_KEY, untrackedApiKey, failedApiKey));
        when(apiService.getApis()).thenReturn(newArrayList(api, anotherApi, untrackedApi, failedApi));

        List<Api> requiringContracts = service.getTrackedApisRequiringContracts();

        assertThat(requiringContracts, contains(api));
    }
}
