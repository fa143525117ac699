/*
 * Checks that PolicyChangeProcessor.process compares current deployment statuses with incoming
 * definitions and sends each detected change to the matching MultiplexingPolicyDeploymentService
 * call. The service is a Mockito mock recreated before every test. Each test makes a single
 * process call with at most one status and one definition, then verifies the one expected
 * interaction and its arguments.
 */
package com.garletia.mule.runtime.gw.policies.service.detection;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.applied;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.deploymentFailed;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class PolicyChangeProcessorTestCase extends AbstractMuleTestCase {

  private static final PolicyDefinition definition = new PolicyDefinition(
      "policyId",
      "",
      POLICY_TEMPLATE_KEY,
      API_KEY,
      newArrayList(),
      1,
      new PolicyConfiguration(Collections.emptyMap()));

  /**
   * Differs from definition only in its configuration map, so pairing the two produces an update.
   */
  private static final PolicyDefinition updatedDefinition = new PolicyDefinition(
      "policyId",
      "",
      POLICY_TEMPLATE_KEY,
      API_KEY,
      newArrayList(),
      1,
      new PolicyConfiguration(Collections.singletonMap("foo", "bar")));

  private MultiplexingPolicyDeploymentService deploymentService;

  private PolicyChangeProcessor changeProcessor;

  @Before
  public void setUp() {
    // Recreated per test so that verify sees only the calls made by that test's process call.
    deploymentService = mock(MultiplexingPolicyDeploymentService.class);
    changeProcessor = new PolicyChangeProcessor(deploymentService);
  }


  @Test
  public void newPolicy() {
    // No status exists at all, so the incoming definition is passed to newPolicy.
    changeProcessor.process(Collections.emptyList(), Collections.singletonList(definition));

    verify(deploymentService).newPolicy(definition);
  }

  @Test
  public void reorder() {
    final PolicyDefinition reordered = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY,
        API_KEY,
        newArrayList(),
        2,
        new PolicyConfiguration(Collections.emptyMap()));

    // Only the integer argument moves from 1 to 2. reorderPolicy receives the applied definition
    // first, then the incoming one.
    changeProcessor.process(Collections.singletonList(applied(definition)), Collections.singletonList(reordered));

    verify(deploymentService).reorderPolicy(definition, reordered);
  }

  @Test
  public void update() {
    changeProcessor.process(Collections.singletonList(applied(definition)), Collections.singletonList(updatedDefinition));

    verify(deploymentService).updatePolicy(definition, updatedDefinition);
  }

  @Test
  public void revertPolicy() {
    // The applied definition is sent again after updatedDefinition failed, so revertPolicy is
    // called with only the definition to restore.
    changeProcessor.process(Collections.singletonList(deploymentFailed(definition, updatedDefinition)), Collections.singletonList(definition));

    verify(deploymentService).revertPolicy(definition);
  }

  @Test
  public void removePolicy() {
    // An applied status with no incoming definition leads to removePolicy for the applied
    // definition.
    changeProcessor.process(Collections.singletonList(applied(definition)), Collections.emptyList());

    verify(deploymentService).removePolicy(definition);
  }

}
