/*
 * Pins down how PolicyChangeInspector.detectChange classifies an incoming PolicyDefinition against
 * the deployment status recorded for the policy. Each test builds a status through
 * DeploymentStatusTestFactory and passes it to the inspector together with the incoming
 * definition. It then checks the concrete ChangeType and that getDefinition returns the incoming
 * definition. For RecoverableChangeType results it also checks that getAppliedDefinition returns
 * the last applied definition. In the two-argument factories the first argument is the applied
 * definition and the second is the one that failed, as the reorder and revert expectations show.
 */
package com.garletia.mule.runtime.gw.policies.service.detection;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.applied;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.deploymentFailed;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.downloadFailed;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;

import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.service.detection.change.ChangeType;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyAdded;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyReorder;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyRevert;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyUnmodified;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyUpdate;
import com.garletia.mule.runtime.gw.policies.service.detection.change.RecoverableChangeType;

import java.util.Collections;

import org.junit.Test;

public class PolicyChangeInspectorTestCase {

  /**
   * Baseline definition with no pointcuts, integer argument 1 and an empty configuration map; the
   * other definitions vary one of these at a time.
   */
  private static final PolicyDefinition definition = new PolicyDefinition(
      "policyId",
      "",
      POLICY_TEMPLATE_KEY,
      API_KEY,
      newArrayList(),
      1,
      new PolicyConfiguration(Collections.emptyMap()));

  /**
   * Equal to definition in every argument except the configuration map, so pairing the two
   * isolates a configuration change.
   */
  private static final PolicyDefinition differentDefinition = new PolicyDefinition(
      "policyId",
      "",
      POLICY_TEMPLATE_KEY,
      API_KEY,
      newArrayList(),
      1,
      new PolicyConfiguration(Collections.singletonMap("param", "value")));

  /**
   * JUnit builds a new test instance per method, so each test gets its own inspector.
   */
  PolicyChangeInspector inspector = new PolicyChangeInspector();

  @Test
  public void noChangesWhenSuccessfullyApplied() {
    // An incoming definition equal to the applied one yields PolicyUnmodified carrying that same
    // definition.
    final ChangeType change = inspector.detectChange(applied(definition), definition);

    assertThat(change, instanceOf(PolicyUnmodified.class));

    assertThat(change.getDefinition(), is(definition));
  }

  @Test
  public void noChangesWhenDeploymentFailed() {
    // A failed deployment with no applied version is not retried when the same definition arrives
    // again: the result is PolicyUnmodified, not PolicyAdded.
    final ChangeType change = inspector.detectChange(deploymentFailed(definition), definition);

    assertThat(change, instanceOf(PolicyUnmodified.class));

    assertThat(change.getDefinition(), is(definition));
  }

  @Test
  public void noChangesWhenDeploymentFailedWithPreviousSuccess() {
    // Here definition was applied and differentDefinition failed; resending the failed
    // differentDefinition is likewise reported as unmodified.
    final ChangeType change = inspector.detectChange(deploymentFailed(definition, differentDefinition), differentDefinition);

    assertThat(change, instanceOf(PolicyUnmodified.class));

    assertThat(change.getDefinition(), is(differentDefinition));
  }

  @Test
  public void reorder() {
    final PolicyDefinition reorderedDefinition = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY,
        API_KEY,
        newArrayList(),
        2,
        new PolicyConfiguration(Collections.emptyMap()));

    // Only the integer argument changes, from 1 to 2, so the result is a PolicyReorder whose
    // applied definition is the original.
    final ChangeType change = inspector.detectChange(applied(definition), reorderedDefinition);

    assertThat(change, instanceOf(PolicyReorder.class));

    assertThat(change.getDefinition(), is(reorderedDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }

  @Test
  public void reorderOfApplied() {
    final PolicyDefinition reorderedDefinition = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY,
        API_KEY,
        newArrayList(),
        2,
        new PolicyConfiguration(Collections.emptyMap()));

    // The reorder is measured against the applied definition, not the failed differentDefinition.
    // reorderedDefinition differs from definition only in 1 → 2, so PolicyReorder is expected with
    // definition as its applied definition.
    final ChangeType change = inspector.detectChange(deploymentFailed(definition, differentDefinition), reorderedDefinition);

    assertThat(change, instanceOf(PolicyReorder.class));

    assertThat(change.getDefinition(), is(reorderedDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }

  @Test
  public void updateConfig() {
    // A configuration difference with the same integer argument gives PolicyUpdate.
    final ChangeType change = inspector.detectChange(applied(definition), differentDefinition);

    assertThat(change, instanceOf(PolicyUpdate.class));

    assertThat(change.getDefinition(), is(differentDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }

  @Test
  public void updateOrderPlusAnotherChange() {
    final PolicyDefinition newDefinition = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY,
        API_KEY,
        newArrayList(),
        2,
        new PolicyConfiguration(Collections.singletonMap("param", "value")));

    // Both the integer argument (1 → 2) and the configuration change here. Update takes precedence
    // over reorder, so PolicyUpdate rather than PolicyReorder is expected.
    final ChangeType change = inspector.detectChange(applied(definition), newDefinition);

    assertThat(change, instanceOf(PolicyUpdate.class));

    assertThat(change.getDefinition(), is(newDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }

  @Test
  public void updateTemplateKey() {
    final PolicyDefinition newDefinition = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY_2,
        API_KEY,
        newArrayList(),
        1,
        new PolicyConfiguration(Collections.emptyMap()));

    // Only the template key differs, and that also counts as an update.
    final ChangeType change = inspector.detectChange(applied(definition), newDefinition);

    assertThat(change, instanceOf(PolicyUpdate.class));

    assertThat(change.getDefinition(), is(newDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }


  @Test
  public void updatePointcuts() {
    final PolicyDefinition newDefinition = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY,
        API_KEY,
        Collections.singletonList(new HttpResourcePointcut("GET", "/foo.*")),
        1,
        new PolicyConfiguration(Collections.emptyMap()));

    // Adding one pointcut to an otherwise identical definition is an update too.
    final ChangeType change = inspector.detectChange(applied(definition), newDefinition);

    assertThat(change, instanceOf(PolicyUpdate.class));

    assertThat(change.getDefinition(), is(newDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }

  @Test
  public void updateDeploymentFailedApplied() {
    final PolicyDefinition anotherDefinition = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY,
        API_KEY,
        newArrayList(),
        1,
        new PolicyConfiguration(Collections.singletonMap("param", "value2")));

    // The incoming definition differs from both the applied definition and the failed
    // anotherDefinition ("value" versus "value2"). The update is built against the applied
    // definition.
    final ChangeType change = inspector.detectChange(deploymentFailed(definition, anotherDefinition), differentDefinition);

    assertThat(change, instanceOf(PolicyUpdate.class));

    assertThat(change.getDefinition(), is(differentDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }

  @Test
  public void updateDownloadFailedRecoverable() {
    // Unlike the deployment-failed case, resending the definition whose download failed yields
    // PolicyUpdate against the applied definition, so a failed download is attempted again.
    final ChangeType change = inspector.detectChange(downloadFailed(definition, differentDefinition), differentDefinition);

    assertThat(change, instanceOf(PolicyUpdate.class));

    assertThat(change.getDefinition(), is(differentDefinition));
    assertThat(((RecoverableChangeType) change).getAppliedDefinition(), is(definition));
  }

  @Test
  public void updateDownloadFailed() {
    // With no applied version, a failed download of the same definition is reported as
    // PolicyAdded, so it is attempted again as a fresh addition.
    final ChangeType change = inspector.detectChange(downloadFailed(definition), definition);

    assertThat(change, instanceOf(PolicyAdded.class));

    assertThat(change.getDefinition(), is(definition));
  }

  @Test
  public void updateDeploymentFailed() {
    // With no applied version, a different definition after a failed deployment becomes
    // PolicyAdded rather than PolicyUpdate, since there is nothing applied to update from.
    final ChangeType change = inspector.detectChange(deploymentFailed(definition), differentDefinition);

    assertThat(change, instanceOf(PolicyAdded.class));

    assertThat(change.getDefinition(), is(differentDefinition));
  }

  @Test
  public void updateOrderDeploymentFailed() {
    final PolicyDefinition reorderedDefinition = new PolicyDefinition(
        "policyId",
        "",
        POLICY_TEMPLATE_KEY,
        API_KEY,
        newArrayList(),
        2,
        new PolicyConfiguration(Collections.emptyMap()));

    // A reorder against a failed deployment with no applied version is likewise treated as
    // PolicyAdded.
    final ChangeType change = inspector.detectChange(deploymentFailed(definition), reorderedDefinition);

    assertThat(change, instanceOf(PolicyAdded.class));

    assertThat(change.getDefinition(), is(reorderedDefinition));
  }

  @Test
  public void revertDeploymentFailed() {
    // The incoming definition equals the applied one while differentDefinition had failed, so the
    // inspector reports a PolicyRevert back to definition.
    final ChangeType change = inspector.detectChange(deploymentFailed(definition, differentDefinition), definition);

    assertThat(change, instanceOf(PolicyRevert.class));

    assertThat(change.getDefinition(), is(definition));
  }

  @Test
  public void revertDownloadFailed() {
    // The same revert is expected when the newer definition failed to download rather than to
    // deploy.
    final ChangeType change = inspector.detectChange(downloadFailed(definition, differentDefinition), definition);

    assertThat(change, instanceOf(PolicyRevert.class));

    assertThat(change.getDefinition(), is(definition));
  }

}
