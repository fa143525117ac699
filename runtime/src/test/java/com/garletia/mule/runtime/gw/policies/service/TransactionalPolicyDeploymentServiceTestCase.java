/*
 * Tests how a transactional policy deployment service moves an API's policy from one definition to
 * another. It checks plain deploys, updates and hot reorders, with fallback and revert when a step
 * fails. Each test builds a real DefaultPolicyDeploymentTracker, mocks the store, deployer and
 * factory, and seeds the tracker with a prior status. It then stubs what the deployer returns,
 * calls one service method, and asserts the single status left for API_KEY. An InOrder check then
 * pins the exact order of deployer and store calls. The closing verifyNoMoreInteractions call
 * proves no other call reached those mocks.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.applied;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.appliedDefinition;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.deploymentFailed;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.deploymentFailedDefinition;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.downloadFailed;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.revertFailed;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.Lists;
import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.deployment.PolicyDeployer;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateAssetException;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class TransactionalPolicyDeploymentServiceTestCase extends AbstractMuleTestCase {

    /**
     * Baseline definition. It matches differentDefinition in every constructor argument except the
     * configuration map, and matches differentTemplateDefinition in every argument except the
     * template key.
     */
    private static final PolicyDefinition definition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY,
                                                                            PolicyTestValuesConstants.API_KEY, Lists.newArrayList(), 1,
                                                                            new PolicyConfiguration(Collections.emptyMap()));
    /**
     * Differs from definition only by the one-entry configuration map, so the two stand for an old
     * and a new version of the same policy.
     */
    private static final PolicyDefinition differentDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY,
                                                                                     PolicyTestValuesConstants.API_KEY, Lists.newArrayList(), 1,
                                                                                     new PolicyConfiguration(Collections.singletonMap("param", "value")));

    /**
     * Differs from definition only by POLICY_TEMPLATE_KEY_2, so tests can tell a template change
     * apart from a configuration change.
     */
    private static final PolicyDefinition differentTemplateDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY_2,
                                                                                             PolicyTestValuesConstants.API_KEY, Lists.newArrayList(), 1,
                                                                                             new PolicyConfiguration(Collections
                                                                                                     .emptyMap()));

    /**
     * Each prebuilt Policy is what the stubbed factory returns for its definition, so deployer
     * verifications can match on these exact objects.
     */
    private static final Policy policy = new Policy(null, definition, "");
    private static final Policy differentPolicy = new Policy(null, differentDefinition, "");
    private static final Policy differentTemplatePolicy = new Policy(null, differentTemplateDefinition, "");
    /**
     * Store removals are verified by name, so the names are taken once from the definitions
     * themselves.
     */
    private static final String definitionName = definition.getName();
    private static final String differentTemplateName = differentTemplateDefinition.getName();

    /**
     * The mocked API whose key and implementation key are both API_KEY.
     */
    private Api api;
    private PolicyStore policyStore;
    /**
     * Real tracker rather than a mock, so assertions read the status the service actually
     * recorded.
     */
    private PolicyDeploymentTracker policyDeploymentTracker;
    private PolicyDeployer policyDeployer;
    /**
     * The service under test; it is wired to the tracker and the three mocks in setUp.
     */
    private TransactionalPolicyDeploymentService transactionalDeployer;
    private PolicyFactory policyFactory;


    @Before
    public void setUp() {
        // Every collaborator is rebuilt before each test, so no tracker status or stub carries
        // over from another test.
        api = mockAPi();
        policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
        policyStore = mock(PolicyStore.class);
        policyDeployer = mock(PolicyDeployer.class);
        policyFactory = mock(PolicyFactory.class);

        // Mockito matches these arguments by equality, so each definition maps to its own prebuilt
        // Policy unless a test stubs the factory again.
        when(policyFactory.createFromPolicyDefinition(definition)).thenReturn(policy);
        when(policyFactory.createFromPolicyDefinition(differentDefinition)).thenReturn(differentPolicy);
        when(policyFactory.createFromPolicyDefinition(differentTemplateDefinition)).thenReturn(differentTemplatePolicy);

        // The constructor takes the tracker, store, factory and deployer in this order.
        transactionalDeployer = new DefaultTransactionalPolicyDeploymentService(policyDeploymentTracker, policyStore,
                                                                                policyFactory, policyDeployer);
    }

    /**
     * A successful hot reorder applies the new order through updateOrder alone. No undeploy or
     * deploy is needed, and verifyNoMoreInteractions would fail if either happened.
     */
    @Test
    public void reorderSuccess() {
        // The tracker starts with differentDefinition applied, and updateOrder is then asked to
        // move from that old definition to definition.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(differentDefinition));
        when(policyDeployer.updateOrder(policy, api)).thenReturn(appliedDefinition(definition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(appliedDefinition(definition));

        transactionalDeployer.updateOrder(differentDefinition, definition, api);

        // A size of 1 shows the new status replaced the old entry for this API instead of being
        // added beside it.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0), is(applied(definition)));

        // Order matters here. The failure record is cleared only after updateOrder reports success.
        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).updateOrder(policy, api);
        inOrder.verify(policyStore).cleanDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY);

        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void hotReorderFails() {
        // Seeds the same applied old definition as the success case, but the hot reorder reports a
        // failed deployment.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(differentDefinition));
        // A failed status from updateOrder makes the service fall back to a full redeploy:
        // undeploy the old definition, remove the stored entry, then deploy the new policy.
        when(policyDeployer.updateOrder(policy, api)).thenReturn(deploymentFailedDefinition(definition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(appliedDefinition(definition));

        transactionalDeployer.updateOrder(differentDefinition, definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // The fallback deploy succeeds, so the end state is the same applied(definition) that a
        // successful hot reorder gives.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0), is(applied(definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).updateOrder(policy, api);
        inOrder.verify(policyDeployer).undeploy(differentDefinition, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(policy, api);
        // The failure record is cleared only after the fallback deploy, as in the success path.
        inOrder.verify(policyStore).cleanDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY);

        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void hotReorderFailsUpdateFails() {
        // Both the hot reorder and the fallback deploy fail here, while redeploying the old policy
        // succeeds.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(differentDefinition));
        when(policyDeployer.updateOrder(policy, api)).thenReturn(deploymentFailedDefinition(definition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(deploymentFailedDefinition(definition));
        // Success for differentPolicy is what lets the revert to the old definition go through.
        when(policyDeployer.deploy(differentPolicy, api)).thenReturn(appliedDefinition(differentDefinition));

        transactionalDeployer.updateOrder(differentDefinition, definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // After a successful revert, the status pairs the restored differentDefinition with the
        // definition that failed.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(deploymentFailed(differentDefinition, definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).updateOrder(policy, api);
        inOrder.verify(policyDeployer).undeploy(differentDefinition, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(policy, api);
        // A second removal comes before the revert deploy, so the entry written by the failed
        // attempt is dropped.
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(differentPolicy, api);
        // On a successful revert the old definition is stored, and the failure is recorded against
        // the new one with a null exception.
        inOrder.verify(policyStore).store(differentDefinition);
        inOrder.verify(policyStore).storeDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY, null);

        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void hotReorderFailsUpdateFailsRevertFails() {
        // Every deploy fails, including the revert to differentPolicy.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(differentDefinition));
        when(policyDeployer.updateOrder(policy, api)).thenReturn(deploymentFailedDefinition(definition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(deploymentFailedDefinition(definition));
        when(policyDeployer.deploy(differentPolicy, api)).thenReturn(deploymentFailedDefinition(differentDefinition));

        transactionalDeployer.updateOrder(differentDefinition, definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // A failed revert leaves revertFailed(definition) as the only status for the API.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(revertFailed(definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).updateOrder(policy, api);
        inOrder.verify(policyDeployer).undeploy(differentDefinition, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(policy, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(differentPolicy, api);
        // Unlike a successful revert, the new definition is stored here, not differentDefinition;
        // the failure record is the same in both cases.
        inOrder.verify(policyStore).store(definition);
        inOrder.verify(policyStore).storeDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY, null);

        inOrder.verifyNoMoreInteractions();
    }


    @Test
    public void updateSuccess() {
        // Uses update rather than updateOrder, so no hot reorder is tried and the ordered checks
        // start at undeploy.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(differentDefinition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(appliedDefinition(definition));

        // update takes the old definition first and the new one second, like updateOrder.
        transactionalDeployer.update(differentDefinition, definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0), is(applied(definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).undeploy(differentDefinition, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(policy, api);
        // The failure record is cleared only after the new policy deploys.
        inOrder.verify(policyStore).cleanDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY);
        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void updateFails() {
        // The deploy of the new policy fails while the old one redeploys, which drives the revert
        // path without a hot reorder step.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(differentDefinition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(deploymentFailedDefinition(definition));
        when(policyDeployer.deploy(differentPolicy, api)).thenReturn(appliedDefinition(differentDefinition));

        transactionalDeployer.update(differentDefinition, definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // The end status matches the one after a failed hot reorder whose revert succeeds.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(deploymentFailed(differentDefinition, definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).undeploy(differentDefinition, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(policy, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(differentPolicy, api);
        // The old definition is written back only after it has redeployed.
        inOrder.verify(policyStore).store(differentDefinition);
        inOrder.verify(policyStore).storeDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY, null);
        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void updateFailsRevertFails() {
        // The deploys of both the new and the old policy fail.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(differentDefinition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(deploymentFailedDefinition(definition));
        when(policyDeployer.deploy(differentPolicy, api)).thenReturn(deploymentFailedDefinition(differentDefinition));

        transactionalDeployer.update(differentDefinition, definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(revertFailed(definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).undeploy(differentDefinition, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(policy, api);
        inOrder.verify(policyStore).remove(definitionName);
        inOrder.verify(policyDeployer).deploy(differentPolicy, api);
        // Matches the failed-revert hot reorder test: the new definition is stored and the failure
        // is kept against it.
        inOrder.verify(policyStore).store(definition);
        inOrder.verify(policyStore).storeDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY, null);

        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void updateWhenFailedDeploy() {
        // The prior status is a failed deployment, so there is no applied policy to take down.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, deploymentFailed(differentDefinition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(appliedDefinition(definition));

        // Calls deploy rather than update; the ordered checks show no undeploy or store removal
        // comes before the deploy.
        transactionalDeployer.deploy(definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // The failed entry is replaced, not kept, so one status remains.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0), is(applied(definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).deploy(policy, api);
        inOrder.verify(policyStore).cleanDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY);
        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void updateFailsWhenFailedDeploy() {
        // Same failed start as above, but the new deploy fails too.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, deploymentFailed(differentDefinition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(deploymentFailedDefinition(definition));

        transactionalDeployer.deploy(definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // With no applied policy to fall back to, the only status is deploymentFailed(definition);
        // the old failed entry for differentDefinition is gone.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(deploymentFailed(definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);

        inOrder.verify(policyDeployer).deploy(policy, api);
        // The definition is stored even though its deploy failed, and the failure record follows
        // it.
        inOrder.verify(policyStore).store(definition);
        inOrder.verify(policyStore).storeDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY, null);
        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void revertPolicy() {
        // Seeds a status in which the deploy of differentDefinition failed while definition is the
        // one to keep.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, deploymentFailed(definition, differentDefinition));

        // revertPolicy makes no deployer call at all; the ordered checks show that only the
        // store's failure record is cleared.
        transactionalDeployer.revertPolicy(definition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // The tracker is set back to applied(definition) without a redeploy.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(applied(definition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);
        inOrder.verify(policyStore).cleanDeploymentFailure(definition, PolicyTestValuesConstants.API_KEY);
        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void recoverWithDifferentTemplate() {
        // The earlier attempt failed at the template download stage, and recovery comes through a
        // definition with another template.
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, downloadFailed(definition));
        when(policyDeployer.deploy(differentTemplatePolicy, api)).thenReturn(appliedDefinition(differentTemplateDefinition));

        // deploy with the new template definition succeeds directly, with nothing undeployed
        // before it.
        transactionalDeployer.deploy(differentTemplateDefinition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // The downloadFailed entry is replaced, so the API ends with the one applied status.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(applied(differentTemplateDefinition)));

        InOrder inOrder = inOrder(policyDeployer, policyStore);
        inOrder.verify(policyDeployer).deploy(differentTemplatePolicy, api);
        inOrder.verify(policyStore).cleanDeploymentFailure(differentTemplateDefinition, PolicyTestValuesConstants.API_KEY);
        inOrder.verifyNoMoreInteractions();
    }

    @Test
    public void invalidTemplateReceived() {
        // This exception instance is later matched both in the tracker status and in
        // storeDeploymentFailure.
        Exception exception = new PolicyTemplateAssetException("", null);
        policyDeploymentTracker.policyDeployed(PolicyTestValuesConstants.API_KEY, applied(definition));
        when(policyDeployer.undeploy(definition, api)).thenReturn(true);
        when(policyDeployer.deploy(policy, api)).thenReturn(appliedDefinition(definition));
        // Replaces the setUp stub, so building the policy for the new template throws before any
        // deployment step.
        when(policyFactory.createFromPolicyDefinition(differentTemplateDefinition)).thenThrow(exception);

        // The factory is added to the InOrder below because its call is the first step the test
        // must see.
        transactionalDeployer.update(definition, differentTemplateDefinition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).size(), is(1));
        // The status keeps the still-current definition, the rejected definition and the exception
        // together.
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(PolicyTestValuesConstants.API_KEY).get(0),
                   is(downloadFailed(definition, differentTemplateDefinition, exception)));

        InOrder inOrder = inOrder(policyDeployer, policyStore, policyFactory);
        inOrder.verify(policyFactory).createFromPolicyDefinition(differentTemplateDefinition);
        // No deployer call happens: the current definition stays stored, and the failure, with its
        // exception, is recorded against the rejected definition.
        inOrder.verify(policyStore).store(definition);
        inOrder.verify(policyStore).storeDeploymentFailure(differentTemplateDefinition, PolicyTestValuesConstants.API_KEY, exception);
        inOrder.verifyNoMoreInteractions();
    }

    /**
     * Builds the API mock used by every test. Both the API key and the implementation key return
     * API_KEY, which is the key every tracker assertion and store verification uses.
     */
    private Api mockAPi() {
        Api api = mock(Api.class);
        ApiImplementation impl = mock(ApiImplementation.class);
        when(api.getKey()).thenReturn(PolicyTestValuesConstants.API_KEY);
        when(api.getImplementation()).thenReturn(impl);
        when(impl.getApiKey()).thenReturn(PolicyTestValuesConstants.API_KEY);
        // The artifact name is stubbed, but no assertion in these tests checks it.
        when(impl.getArtifactName()).thenReturn("MyArtifact");
        return api;
    }
}
