/*
 * Tests how DefaultApiTrackingService picks out tracked APIs, and those that also need contracts,
 * from the APIs held by a DefaultApiService. An API counts as tracked once it has tracking info
 * set through updateTrackingInfo. It counts as requiring contracts only when it is also tracked
 * and its key is among those the mocked ContractService reports from trackedApis(). The helper add
 * injects APIs straight into the service's private map, and track stubs the contract side, so each
 * test combines the two conditions independently.
 */
package com.garletia.mule.runtime.gw.deployment.contracts;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.tracking.DefaultApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiTrackingInfo;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class ApiContractSupplierTestCase {


    private ApiService apiService;
    private Api api;
    private Api anotherApi;
    private ContractService contractService;
    private ApiTrackingService apiTrackingService;

    @Before
    public void setUp() {
        apiService = new DefaultApiService(mock(DeploymentService.class));
        contractService = mock(ContractService.class);
        // Only the ApiService and the mocked ContractService are supplied; every other
        // collaborator is passed as null.
        apiTrackingService = new DefaultApiTrackingService(apiService, null, null, null, contractService, null);
        api = new Api(key(), null, null);
        anotherApi = new Api(anotherKey(), null, null);
    }

    @Test
    public void emptyTrackedAndContracts() {
        assertThat(apiTrackingService.getTrackedApis(), empty());
        assertThat(apiTrackingService.getTrackedApisRequiringContracts(), empty());
    }

    @Test
    public void checkApisNotTracked() {
        add(api, anotherApi);
        assertThat(apiTrackingService.getTrackedApis(), empty());
        assertThat(apiTrackingService.getTrackedApisRequiringContracts(), empty());
    }

    @Test
    public void checkTrackedApiButWithoutContracts() {
        addTwoApisAndSetOneAsTracked();
        // Only api received tracking info, so anotherApi stays out even though both are in the
        // service; without stubbed keys, no API requires contracts.
        assertThat(apiTrackingService.getTrackedApis(), is(Collections.singletonList(api)));
        assertThat(apiTrackingService.getTrackedApisRequiringContracts(), empty());
    }

    @Test
    public void checkWithContractsButNotTracked() {
        add(api);
        // The key is reported by the contract service, but api has no tracking info, so both
        // queries stay empty: a key alone is not enough.
        track(api.getKey());
        assertThat(apiTrackingService.getTrackedApis(), empty());
        assertThat(apiTrackingService.getTrackedApisRequiringContracts(), empty());
    }

    @Test
    public void trackedWithContracts() {
        addTwoApisAndSetOneAsTracked();
        track(api.getKey());
        assertThat(apiTrackingService.getTrackedApis(), is(Collections.singletonList(api)));
        assertThat(apiTrackingService.getTrackedApisRequiringContracts(), is(Collections.singletonList(api)));
    }

    @Test
    public void trackMultipleApis() {
        add(api, anotherApi);
        track(api.getKey(), anotherApi.getKey());
        api.updateTrackingInfo(tracked());
        anotherApi.updateTrackingInfo(tracked());
        // The lists are compared in order, so this assertion depends on the order the service
        // yields its APIs, which here puts anotherApi before api.
        assertThat(apiTrackingService.getTrackedApis(), is(Arrays.asList(anotherApi, api)));
        assertThat(apiTrackingService.getTrackedApisRequiringContracts(), is(Arrays.asList(anotherApi, api)));
    }

    private void addTwoApisAndSetOneAsTracked() {
        add(api, anotherApi);
        api.updateTrackingInfo(tracked());
    }

    private ApiTrackingInfo tracked()
    {
        // Blank strings and fixed numbers; the tests only use the result to mark an Api as tracked
        // through updateTrackingInfo.
        return new ApiTrackingInfo(1L,"","","","","","",
                "", 99,"","","", "","");
    }

    private ApiContractSupplierTestCase track(ApiKey... keys) {
        // Each call replaces the earlier stubbing, so the keys given last are the full set the
        // contract service reports.
        when(contractService.trackedApis()).thenReturn(asList(keys));
        return this;
    }

    private ApiContractSupplierTestCase add(Api... apis) {
        for (Api api : apis) {
            // Reads the service's private apis map by reflection, adds the Api under its key and
            // writes the map back, bypassing the normal deployment path.
            final Map<ApiKey, com.garletia.mule.runtime.gw.model.Api> apisWithinService = new Inspector(apiService).read("apis");
            apisWithinService.put(api.getKey(), api);
            overrideVariable("apis").in(apiService).with(apisWithinService);
        }
        return this;
    }

    private ApiKey anotherKey() {
        return API_KEY_2;
    }

    private ApiKey key() {
        return API_KEY;
    }

}
