/*
 * Tests that the keep-alive payload built for one API serializes to JSON with the expected
 * gatekeeper, contracts and policies fragments. The factory gets three deep-stubbed mocks through
 * its constructor: the gatekeeper configuration, the API tracking service and the policy
 * deployment tracker. Each test stubs them, calls create on a mocked Api with a fixed key and
 * checks substrings of the Jackson output. Stubs are re-set between assertions inside a test, so
 * each assertion sees only the latest stubbing. The status helper builds policy deployment
 * statuses that pair a target definition with an optional current one, shaped by the requested
 * deployment status.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive;

import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_FAILED;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_SUCCESS;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.REVERT_FAILED;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.TEMPLATE_DOWNLOAD_FAILED;
import static java.util.Collections.emptyList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.IsNot.not;
import static org.hamcrest.core.StringContains.containsString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.hamcrest.core.Is;
import org.junit.Test;

public class KeepAlivePayloadFactoryTestCase {

    /**
     * Key returned by the mocked Api and passed to the tracker stub, so policyStatuses(API_KEY)
     * matches the factory's lookup only if it queries by this key.
     */
    private static final ApiKey API_KEY = new ApiKey(1L);
    private static final PolicyTemplateKey TEMPLATE_KEY = new PolicyTemplateKey("group", "asset", "version");
    /**
     * Deep stubs let chained calls such as api.getImplementation().gatekeeperStatus().status() be
     * stubbed in one when(...) without mocking each intermediate object.
     */
    private final Api api = mock(Api.class, RETURNS_DEEP_STUBS);
    private final GateKeeperConfiguration gateKeeperConfiguration;
    private final ApiTrackingService apiTrackingService;
    private final PolicyDeploymentTracker policyDeploymentTracker;
    private final KeepAlivePayloadFactory factory;
    private final ObjectMapper objectMapper;

    /**
     * JUnit 4 creates a new instance for every test method, so the mocks and the factory built
     * here are fresh for each test and stubbing never leaks between tests.
     */
    public KeepAlivePayloadFactoryTestCase() {
        when(api.getKey()).thenReturn(API_KEY);
        gateKeeperConfiguration = mock(GateKeeperConfiguration.class, RETURNS_DEEP_STUBS);
        apiTrackingService = mock(ApiTrackingService.class, RETURNS_DEEP_STUBS);
        policyDeploymentTracker = mock(PolicyDeploymentTracker.class, RETURNS_DEEP_STUBS);
        this.factory = new KeepAlivePayloadFactory(apiTrackingService, policyDeploymentTracker, gateKeeperConfiguration);
        // Enums are read and written through toString, which is how the expected JSON fragments
        // show statuses such as "READY" or "DEPLOYMENT_FAILED".
        objectMapper = new ObjectMapper()
                .enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
                .enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
    }

    @Test
    public void gatekeeperStatus() throws IOException {
        // Baseline stubs: no policies, the API is not among those requiring contracts, and the
        // gatekeeper is disabled.
        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(emptyList());
        when(apiTrackingService.getTrackedApisRequiringContracts().contains(api)).thenReturn(false);
        when(gateKeeperConfiguration.isEnabled()).thenReturn(false);

        // With the gatekeeper disabled, the payload reports status DISABLED and blocked false
        // without any implementation status being stubbed.
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":false,\"status\":\"DISABLED\"}"));

        // Once enabled, the status is taken from the API implementation. Of the statuses tried
        // here, only READY gives blocked false and every other one gives blocked true.
        when(gateKeeperConfiguration.isEnabled()).thenReturn(true);
        when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.READY);
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":false,\"status\":\"READY\"}"));

        when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.AWAITING_POLICIES);
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":true,\"status\":\"AWAITING_POLICIES\"}"));

        when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.POLICIES_FAILED);
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":true,\"status\":\"POLICIES_FAILED\"}"));

        when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.AWAITING_CONTRACTS);
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":true,\"status\":\"AWAITING_CONTRACTS\"}"));

        when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.AWAITING_UNBLOCK);
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":true,\"status\":\"AWAITING_UNBLOCK\"}"));

        when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.AWAITING_TRACKING);
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":true,\"status\":\"AWAITING_TRACKING\"}"));

        when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.UNTRACKED);
        assertThat(payload(), containsString("\"gatekeeper\":{\"blocked\":true,\"status\":\"UNTRACKED\"}"));
    }

    @Test
    public void contractStatus() throws IOException {
        when(gateKeeperConfiguration.isEnabled()).thenReturn(false);
        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(emptyList());
        when(apiTrackingService.getTrackedApisRequiringContracts().contains(api)).thenReturn(false);

        // When the API is not in the tracked set requiring contracts, the contracts key is absent
        // from the JSON altogether, not written as null.
        assertThat(payload(), not(containsString("\"contracts\"")));

        when(apiTrackingService.getTrackedApisRequiringContracts().contains(api)).thenReturn(true);
        // A null contracts entity tag is expected to be written as an empty string.
        when(api.getTrackingInfo().getContractsEntityTag()).thenReturn(null);
        assertThat(payload(), containsString("\"contracts\":\"\""));

        when(api.getTrackingInfo().getContractsEntityTag()).thenReturn("some");
        assertThat(payload(), containsString("\"contracts\":\"some\""));
    }

    @Test
    public void policyStatus() throws IOException {
        when(gateKeeperConfiguration.isEnabled()).thenReturn(false);
        when(apiTrackingService.getTrackedApisRequiringContracts().contains(api)).thenReturn(false);
        // DEPLOYMENT_FAILED makes the helper supply a current definition at "currentVersion", so
        // the payload shows differing target and current versions.
        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(status(DEPLOYMENT_FAILED));

        assertThat(payload(), containsString("\"policies\":[{\"policyId\":\"1\",\"online\":true,\"targetVersion\":\"targetVersion\",\"currentVersion\":\"currentVersion\",\"status\":\"DEPLOYMENT_FAILED\"}]"));

        // TEMPLATE_DOWNLOAD_FAILED goes through the helper's default branch like
        // DEPLOYMENT_FAILED, so the expected fragment differs only in the status value.
        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(status(TEMPLATE_DOWNLOAD_FAILED));
        assertThat(payload(), containsString("\"policies\":[{\"policyId\":\"1\",\"online\":true,\"targetVersion\":\"targetVersion\",\"currentVersion\":\"currentVersion\",\"status\":\"TEMPLATE_DOWNLOAD_FAILED\"}]"));

        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(status(REVERT_FAILED));
        // REVERT_FAILED gives an empty current status, and the expected JSON has no currentVersion
        // key at all.
        assertThat(payload(), containsString("\"policies\":[{\"policyId\":\"1\",\"online\":true,\"targetVersion\":\"targetVersion\",\"status\":\"REVERT_FAILED\"}]"));

        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(status(DEPLOYMENT_SUCCESS));
        // For DEPLOYMENT_SUCCESS the current status is the target itself, so currentVersion is
        // expected to equal "targetVersion".
        assertThat(payload(), containsString("\"policies\":[{\"policyId\":\"1\",\"online\":true,\"targetVersion\":\"targetVersion\",\"currentVersion\":\"targetVersion\",\"status\":\"DEPLOYMENT_SUCCESS\"}]"));

        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(status(DEPLOYMENT_SUCCESS, DEPLOYMENT_SUCCESS));
        // Two statuses produce two entries with policy ids "1" and "2", in the order the statuses
        // were given.
        assertThat(payload(), containsString("\"policies\":[{\"policyId\":\"1\",\"online\":true,\"targetVersion\":\"targetVersion\",\"currentVersion\":\"targetVersion\",\"status\":\"DEPLOYMENT_SUCCESS\"},{\"policyId\":\"2\",\"online\":true,\"targetVersion\":\"targetVersion\",\"currentVersion\":\"targetVersion\",\"status\":\"DEPLOYMENT_SUCCESS\"}]"));
    }

    @Test
    public void sameEtag() throws IOException {
        when(gateKeeperConfiguration.isEnabled()).thenReturn(false);
        when(policyDeploymentTracker.policyStatuses(API_KEY)).thenReturn(emptyList());
        when(apiTrackingService.getTrackedApisRequiringContracts().contains(api)).thenReturn(false);

        // Two create calls with unchanged inputs must yield equal eTags, so the tag depends on the
        // payload contents and not on when it was built.
        KeepAliveDto payload = factory.create(api);
        assertThat(factory.create(api).eTag(), Is.is(payload.eTag()));
    }

    /**
     * Serializes a fresh payload with the enum-by-toString mapper so tests can match plain JSON
     * substrings.
     */
    private String payload() throws IOException {
        return objectMapper.writeValueAsString(factory.create(api));
    }

    /**
     * Builds one PolicyDeploymentStatus per argument, in argument order; with no arguments it
     * returns an empty list.
     */
    private List<PolicyDeploymentStatus> status(DeploymentStatus ...statuses) {
        ArrayList<PolicyDeploymentStatus> result = new ArrayList<>();

        // The loop counts from 1 so policy ids are 1-based. For example,
        // status(DEPLOYMENT_SUCCESS, DEPLOYMENT_SUCCESS) reads statuses[0] and statuses[1] and
        // produces ids "1" and "2".
        for (int i = 1; i <= statuses.length; i++) {
            DeploymentStatus targetStatus = statuses[i-1];
            String id = Integer.toString(i);
            // Every target definition has version "targetVersion" and shares the template and API
            // keys, so entries differ only by id and status.
            PolicyDefinition targetDef = new PolicyDefinition(id, "targetVersion", TEMPLATE_KEY, API_KEY, emptyList(), i, new PolicyConfiguration(Collections.emptyMap()));
            PolicyDefinitionDeploymentStatus target = new PolicyDefinitionDeploymentStatus(targetDef, targetStatus, null);
            Optional<PolicyDefinitionDeploymentStatus> current;
            // The target's deployment status decides what current deployment, if any, is paired
            // with it.
            switch (targetStatus) {
                case DEPLOYMENT_SUCCESS: {
                    current = Optional.of(target);
                    break;
                }
                case REVERT_FAILED: {
                    current = Optional.empty();
                    break;
                }
                // Failure statuses without their own case model an older definition with the same
                // id at "currentVersion" that is still deployed successfully.
                default: {
                    PolicyDefinition currentDef = new PolicyDefinition(id, "currentVersion", TEMPLATE_KEY, API_KEY, emptyList(), i, new PolicyConfiguration(Collections.emptyMap()));
                    current = Optional.of(new PolicyDefinitionDeploymentStatus(currentDef, DEPLOYMENT_SUCCESS, null));
                }
            }
            // Pairs the target with its current state; this is the shape the factory turns into
            // the policies array.
            result.add(new PolicyDeploymentStatus(target, current));
        }

        return result;
    }

}
