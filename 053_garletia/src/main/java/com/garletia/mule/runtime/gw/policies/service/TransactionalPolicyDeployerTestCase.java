/*
 * Tests a deployer that wraps a mocked policy deployer and mocked policy store around a real
 * deployment tracker, checking reorder, update, deploy and revert paths. Each test seeds the
 * tracker with one status for the previous definition, stubs what the mocked deployer returns,
 * runs a single operation, then asserts that the API still has exactly one online status. It also
 * verifies the exact sequence of deployer and store calls, with nothing extra. The failure tests
 * trace a fallback chain: a failed hot reorder falls back to undeploy plus deploy, and a failed
 * deploy falls back to redeploying the previous definition.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.deployment.DefaultTransactionalPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.deployment.PolicyDeployer;
import com.garletia.mule.runtime.gw.policies.deployment.TransactionalPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class TransactionalPolicyDeployerTestCase extends AbstractMuleTestCase {

  /**
   * The two definitions share id, template, API key and order 1 and differ only in the
   * configuration map passed last, so each test can tell the previous definition from the new one
   * while both target the same API.
   */
  private static final PolicyDefinition definition = new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY, API_KEY, Lists.newArrayList(), 1, Collections.emptyMap());
  private static final PolicyDefinition differentDefinition = new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY, API_KEY, Lists.newArrayList(), 1, Collections.singletonMap("param", "value"));
  /**
   * Undeploy and store removal are keyed by this name in every test, for both the old and the new
   * definition.
   */
  private static final String definitionName = definition.getName();
  private Api api;
  private PolicyStore policyStore;
  private PolicyDeploymentTracker policyDeploymentTracker;
  private PolicyDeployer policyDeployer;
  private TransactionalPolicyDeployer transactionalDeployer;

  @Before
  public void setUp() {
    api = mockAPi();
    // The tracker is a real instance, so the assertions read the statuses the transactional
    // deployer actually recorded; the store and deployer are mocks, so their unstubbed calls
    // return Mockito defaults.
    policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
    policyStore = mock(PolicyStore.class);
    policyDeployer = mock(PolicyDeployer.class);
    transactionalDeployer = new DefaultTransactionalPolicyDeployer(policyDeploymentTracker, policyStore, policyDeployer);
  }

  @Test
  public void reorderSuccess() {
    // Seeds the tracker as if the previous definition were applied, giving the operation an
    // existing status to replace rather than add to.
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.applied(differentDefinition));
    // The hot reorder succeeds here, so no undeploy or redeploy fallback should follow.
    when(policyDeployer.updateOrder(definition, api)).thenReturn(DeploymentStatusTestFactory.appliedDefinition(definition));
    transactionalDeployer.updateOrder(differentDefinition, definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.applied(definition)));
    // Ordering is checked across both mocks together, so a store call made before its matching
    // deployer call fails the test.
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).updateOrder(definition, api);
    inOrder.verify(policyStore).cleanDeploymentFailure(definition, API_KEY);
    // This proves that a successful reorder never undeploys, deploys or writes a definition to the
    // store.
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void hotReorderFails() {
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.applied(differentDefinition));
    // A failed hot reorder is what triggers the fallback to a full undeploy and deploy of the new
    // definition.
    when(policyDeployer.updateOrder(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.appliedDefinition(definition));
    transactionalDeployer.updateOrder(differentDefinition, definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.applied(definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).updateOrder(definition, api);
    inOrder.verify(policyDeployer).undeploy(definitionName, api);
    // The stored entry is removed after undeploy and before deploy, so a crash between them leaves
    // no stale definition in the store.
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(definition, api);
    inOrder.verify(policyStore).cleanDeploymentFailure(definition, API_KEY);
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void hotReorderFailsUpdateFails() {
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.applied(differentDefinition));
    when(policyDeployer.updateOrder(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    // Stubbing a successful deploy of the previous definition is what makes the rollback succeed
    // once the new definition fails.
    when(policyDeployer.deploy(differentDefinition, api)).thenReturn(DeploymentStatusTestFactory.appliedDefinition(differentDefinition));
    transactionalDeployer.updateOrder(differentDefinition, definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    // After a successful rollback the status names both definitions, the restored one first and
    // the failed one second, rather than simply being marked applied.
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.deploymentFailed(differentDefinition, definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).updateOrder(definition, api);
    inOrder.verify(policyDeployer).undeploy(definitionName, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(definition, api);
    // Removal runs a second time, after the failed deploy and before redeploying the previous
    // definition.
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(differentDefinition, api);
    // Because the rollback succeeded, the store keeps the previous definition, which is the one
    // now online.
    inOrder.verify(policyStore).store(differentDefinition);
    // The failure is always recorded against the new definition, here with a null third argument.
    inOrder.verify(policyStore).storeDeploymentFailure(definition, API_KEY, null);
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void hotReorderFailsUpdateFailsRevertFails() {
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.applied(differentDefinition));
    when(policyDeployer.updateOrder(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    // Both the new deploy and the rollback deploy fail, leaving nothing applied.
    when(policyDeployer.deploy(differentDefinition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(differentDefinition));
    transactionalDeployer.updateOrder(differentDefinition, definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    // With the rollback also failed, the status refers only to the new definition; compare the
    // two-definition status when the rollback succeeds.
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.deploymentFailed(definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).updateOrder(definition, api);
    inOrder.verify(policyDeployer).undeploy(definitionName, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(definition, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(differentDefinition, api);
    // Unlike the successful rollback, the store keeps the new definition here, since the previous
    // one could not be brought back.
    inOrder.verify(policyStore).store(definition);
    inOrder.verify(policyStore).storeDeploymentFailure(definition, API_KEY, null);
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void updateSuccess() {
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.applied(differentDefinition));
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.appliedDefinition(definition));
    transactionalDeployer.update(differentDefinition, definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.applied(definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).undeploy(definitionName, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(definition, api);
    // On success only the failure record is cleared; no store write is verified after the deploy.
    inOrder.verify(policyStore).cleanDeploymentFailure(definition, API_KEY);
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void updateFails() {
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.applied(differentDefinition));
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    when(policyDeployer.deploy(differentDefinition, api)).thenReturn(DeploymentStatusTestFactory.appliedDefinition(differentDefinition));
    transactionalDeployer.update(differentDefinition, definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    // Same outcome as a failed hot reorder whose rollback succeeds: the status lists the restored
    // definition and the failed one.
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.deploymentFailed(differentDefinition, definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).undeploy(definitionName, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(definition, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(differentDefinition, api);
    inOrder.verify(policyStore).store(differentDefinition);
    inOrder.verify(policyStore).storeDeploymentFailure(definition, API_KEY, null);
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void updateFailsRevertFails() {
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.applied(differentDefinition));
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    when(policyDeployer.deploy(differentDefinition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(differentDefinition));
    transactionalDeployer.update(differentDefinition, definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    // When both deploys fail, the tracker holds a failed status for the new definition alone.
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.deploymentFailed(definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).undeploy(definitionName, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(definition, api);
    inOrder.verify(policyStore).remove(definitionName);
    inOrder.verify(policyDeployer).deploy(differentDefinition, api);
    inOrder.verify(policyStore).store(definition);
    inOrder.verify(policyStore).storeDeploymentFailure(definition, API_KEY, null);
    inOrder.verifyNoMoreInteractions();
  }


  @Test
  public void updateWhenFailedDeploy() {
    // Here the previous definition is tracked as failed rather than applied, and deploy is called
    // directly instead of update.
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.deploymentFailed(differentDefinition));
    // Undeploy is stubbed but never used; the verifyNoMoreInteractions below proves that deploy
    // over a failed status makes no undeploy call.
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.appliedDefinition(definition));
    transactionalDeployer.deploy(definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    // The failed status is replaced rather than kept beside the new one, so the count stays at 1.
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.applied(definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).deploy(definition, api);
    inOrder.verify(policyStore).cleanDeploymentFailure(definition, API_KEY);
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void updateFailsWhenFailedDeploy() {
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.deploymentFailed(differentDefinition));
    when(policyDeployer.undeploy(definitionName, api)).thenReturn(true);
    // The deploy fails, and since deploy has no previous definition to roll back to, no second
    // deploy is attempted.
    when(policyDeployer.deploy(definition, api)).thenReturn(DeploymentStatusTestFactory.deploymentFailedDefinition(definition));
    transactionalDeployer.deploy(definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.deploymentFailed(definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyDeployer).deploy(definition, api);
    // The new definition is stored even though it failed, followed by the failure record.
    inOrder.verify(policyStore).store(definition);
    inOrder.verify(policyStore).storeDeploymentFailure(definition, API_KEY, null);
    inOrder.verifyNoMoreInteractions();
  }

  @Test
  public void revertPolicy() {
    // The tracked status records the definition to revert to first and the failed one second, the
    // same layout a successful rollback produces.
    policyDeploymentTracker.policyDeployed(API_KEY, DeploymentStatusTestFactory.deploymentFailed(definition, differentDefinition));
    // Revert makes no deployer calls at all; it only updates the tracker and clears the stored
    // failure.
    transactionalDeployer.revertPolicy(definition, api);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).size(), is(1));
    // After the revert the tracker shows the first definition as applied, dropping the failed one.
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0), is(DeploymentStatusTestFactory.applied(definition)));
    InOrder inOrder = inOrder(policyDeployer, policyStore);
    inOrder.verify(policyStore).cleanDeploymentFailure(definition, API_KEY);
    inOrder.verifyNoMoreInteractions();
  }


  /**
   * Both the API and its implementation report API_KEY, so whichever key the deployer reads,
   * statuses land under the key the assertions query; the artifact name is a fixed value.
   */
  private Api mockAPi() {
    Api api = mock(Api.class);
    ApiImplementation impl = mock(ApiImplementation.class);
    when(api.getKey()).thenReturn(API_KEY);
    when(api.getImplementation()).thenReturn(impl);
    when(impl.getApiKey()).thenReturn(API_KEY);
    when(impl.getArtifactName()).thenReturn("MyArtifact");
    return api;
  }
}
