/*
 * Tests HdpApisHealthCheckListener, which reacts to a completed policy set deployment by looking
 * up the API through ApiService and changing the gatekeeper status of its implementation. Setup
 * wires a real ApiImplementation for API 101 into a mocked Api, and stubs ApiService.get to return
 * that Api for the same key. The tests check the status with no listener call, after one
 * completion event, and that unblocked() runs once across two events.
 */
package com.garletia.mule.runtime.gw.policies.lifecycle;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatusTracker;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.lifecyle.HdpApisHealthCheckListener;

import java.util.List;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;

public class HdpApiHealthCheckListenerTestCase {

    private Long apiId = 101L;
    private Application application = mock(Application.class);
    private Flow flow = mock(Flow.class);
    private ApiKey apiKey = new ApiKey(apiId);
    private PolicySet policySet = mock(PolicySet.class);
    private List<PolicyDefinitionDeploymentStatus> policyDeploymentStatus = mock(List.class);
    private Api api = mock(Api.class);
    private ApiService apiService = mock(ApiService.class);
    /**
     * Built with the mocked ApiService, so every lookup made by the listener resolves through the
     * stub set in setup.
     */
    private HdpApisHealthCheckListener hdpApisHealthCheckListener = new HdpApisHealthCheckListener(apiService);
    private ApiImplementation apiImplementation;

    @Before
    public void setup() {
        this.apiImplementation = new ApiImplementation(apiKey, application, flow, "some", false);
        apiImplementation.gatekeeperStatus().blocked(false);
        when(api.getKey()).thenReturn(apiKey);
        when(api.getImplementation()).thenReturn(apiImplementation);
        // The stub only matches a key equal to apiKey; any other key falls back to Mockito's
        // default answer.
        when(apiService.get(apiKey)).thenReturn(Optional.of(api));
    }

    @Test
    public void blockApi() {
        // Checks the status produced by setup alone; the listener is never called here.
        assertThat(api.getImplementation().gatekeeperStatus().isBlocked(), is(true));
    }

    @Test
    public void unblockApi() {
        // A single completion event for the stubbed API, after which the implementation must
        // report not blocked.
        hdpApisHealthCheckListener.onPolicySetDeploymentCompleted(apiKey, policySet, policyDeploymentStatus);
        assertThat(api.getImplementation().gatekeeperStatus().isBlocked(), is(false));
    }

    @Test
    public void doNotUnblockMoreThanOnce() {
        // Replaces the real implementation with a mock, so the status tracker's answers can be
        // scripted per call.
        ApiImplementation impl = mock(ApiImplementation.class);
        when(impl.isHdp()).thenReturn(true);
        GatekeeperStatusTracker status = mock(GatekeeperStatusTracker.class);
        when(impl.gatekeeperStatus()).thenReturn(status);
        // Consecutive stubbing: isBlocked answers true on the first call and false on every later
        // one.
        when(status.isBlocked()).thenReturn(true).thenReturn(false);
        // shouldUnblock always answers true, so only the changed isBlocked answer separates the
        // first event from the second.
        when(status.shouldUnblock()).thenReturn(true);
        when(api.getImplementation()).thenReturn(impl);
        hdpApisHealthCheckListener.onPolicySetDeploymentCompleted(apiKey, policySet, policyDeploymentStatus);
        hdpApisHealthCheckListener.onPolicySetDeploymentCompleted(apiKey, policySet, policyDeploymentStatus);
        // The verify target is the status mock, reached through the same stubbed chain of
        // getImplementation and gatekeeperStatus.
        verify(api.getImplementation().gatekeeperStatus(), times(1)).unblocked();
    }


}
