/*
 * Tests how the multiplexing policy deployment service fans policy lifecycle calls out to the
 * transactional deployer, one call per API the definition targets. The service is built over the
 * mocked ApiService, which resolves API keys to Api objects, and a real deployment tracker. Each
 * test runs one service call (new, remove, remove by id or update) and then checks the exact
 * deploy, undeploy or update calls on the mocked deployer. verifyNoMoreInteractions makes each
 * test also fail on any extra or repeated deployer call.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.applied;
import static java.util.Collections.emptyMap;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;

import java.util.Collections;
import java.util.Optional;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

@RunWith(MockitoJUnitRunner.class)
public class MultiplexingPolicyDeploymentServiceTestCase extends AbstractMuleTestCase {

  private static final String RESOLVED_TEMPLATE = "resolvedTemplate";

  /**
   * Rule built with the mule.home system property name, giving each test a temporary folder under
   * that property.
   */
  @Rule
  public SystemPropertyTemporaryFolder temporaryFolder = new SystemPropertyTemporaryFolder("mule.home");

  @Mock
  private TransactionalPolicyDeploymentService policyDeployer;
  @Mock
  private ApiService apiService;
  /**
   * Deep stubs let chained calls on this Api return further mocks instead of null, so the service
   * can walk into it without each step being stubbed.
   */
  @Mock(answer = RETURNS_DEEP_STUBS)
  private Api api;

  private Policy policy;
  private PolicyDefinition policyDefinition;
  private MultiplexingPolicyDeploymentService policyDeploymentService;
  private PolicyDeploymentTracker policyDeploymentTracker;
  @Mock
  private PolicyFactory policyFactory;
  @Mock
  private PolicyTemplate policyTemplate;

  @Before
  public void setUp() {
    // API_KEY resolves to the deep-stubbed api in every test; any other key must be stubbed per
    // test, or the mock returns its default rather than an Api.
    when(apiService.get(API_KEY)).thenReturn(Optional.of(api));

    new DefaultPolicyStore(new EncryptedPropertiesSerializer());

    // The tracker is a real object, not a mock, so policyRemovedById can record a deployment in it
    // and have the service find it again by id.
    policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
    policyDeploymentService =
        new DefaultMultiplexingPolicyDeploymentService(apiService, policyDeploymentTracker, policyDeployer);

    // Baseline definition: id "policyId", one target API (API_KEY) and an empty configuration; the
    // tests that need two APIs or a different numeric argument build their own.
    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, 1, new PolicyConfiguration(
                                                                                                                            Collections
                                                                                                                                .emptyMap()));
    policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);
    when(policyFactory.createFromPolicyDefinition(policyDefinition)).thenReturn(policy);
  }

  @Test
  public void newPolicySingleApi() {
    policyDeploymentService.newPolicy(policyDefinition);

    verify(policyDeployer).deploy(policyDefinition, api);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void newPolicyMultipleApis() {
    final ApiImplementation implementation2 = Mockito.mock(ApiImplementation.class);
    final Api api2 = Mockito.mock(Api.class);
    when(api2.getImplementation()).thenReturn(implementation2);

    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, newArrayList(API_KEY, API_KEY_2), null, 1,
                                            new PolicyConfiguration(
                                                                    emptyMap()));
    when(apiService.get(API_KEY_2)).thenReturn(Optional.of(api2));
    policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);
    policyDeploymentService.newPolicy(policyDefinition);

    verify(policyDeployer).deploy(policyDefinition, api);
    verify(policyDeployer).deploy(policyDefinition, api2);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void newPolicyForSpecificNotExistingApi() {
    // API_KEY_2 resolves to an empty Optional, so the service finds no Api for the definition's
    // only target.
    when(apiService.get(API_KEY_2)).thenReturn(Optional.empty());

    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, newArrayList(API_KEY_2), null, 1,
                                            new PolicyConfiguration(
                                                                    emptyMap()));

    policyDeploymentService.newPolicy(policyDefinition);

    // No deployer call is expected at all: an API key that cannot be resolved is skipped without
    // an error reaching the deployer.
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void policyRemoved() {
    // Removal with the baseline definition resolves API_KEY to api and should produce exactly one
    // undeploy for that pair.
    policyDeploymentService.removePolicy(policyDefinition);

    verify(policyDeployer).undeploy(policyDefinition, api);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void multipleApisPolicyRemoved() {
    final ApiImplementation implementation2 = Mockito.mock(ApiImplementation.class);
    final Api api2 = Mockito.mock(Api.class);
    when(api2.getImplementation()).thenReturn(implementation2);

    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, newArrayList(API_KEY, API_KEY_2), null, 1,
                                            new PolicyConfiguration(
                                                                    emptyMap()));
    policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    when(apiService.get(API_KEY_2)).thenReturn(Optional.of(api2));
    policyDeploymentService.removePolicy(policyDefinition);

    verify(policyDeployer).undeploy(policyDefinition, api);
    verify(policyDeployer).undeploy(policyDefinition, api2);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void policyRemovedById() {
    // Seeds the tracker with a successful deployment of the definition on API_KEY;
    // removePolicyById gets only the id string, so the definition and its API must come from this
    // record.
    policyDeploymentTracker.policyDeployed(API_KEY, applied(policyDefinition));

    policyDeploymentService.removePolicyById(policyDefinition.getId());

    verify(policyDeployer).undeploy(policyDefinition, api);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void policyUpdated() {
    // Same id, template and API as the baseline; only the numeric argument changes from 1 to 2, so
    // update receives the old definition, the new one and the single resolved api.
    final PolicyDefinition updatedDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, 2,
                                                                    new PolicyConfiguration(
                                                                                            emptyMap()));

    policyDeploymentService.updatePolicy(policyDefinition, updatedDefinition);

    verify(policyDeployer).update(policyDefinition, updatedDefinition, api);
    verifyNoMoreInteractions(policyDeployer);
  }

}
