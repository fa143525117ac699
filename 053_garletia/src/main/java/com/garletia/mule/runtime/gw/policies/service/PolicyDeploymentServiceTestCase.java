/*
 * Tests DefaultPolicyDeploymentService, built with a real DefaultPolicyDeploymentTracker and a
 * mocked ApiService and TransactionalPolicyDeployer. Each test builds a PolicyDefinition naming
 * one or more API keys and calls newPolicy, removePolicy or updatePolicy. It then checks exactly
 * which deploy, undeploy or update calls reached the deployer. API keys reach Api objects only
 * through the apiService stubs. API_KEY maps to the deep-stubbed api in setUp, and tests that need
 * API_KEY_2 stub it themselves before calling the service.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static java.util.Collections.emptyMap;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.deployment.TransactionalPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;

import java.util.Optional;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

@RunWith(MockitoJUnitRunner.class)
public class PolicyDeploymentServiceTestCase extends AbstractMuleTestCase {

  private static final String RESOLVED_TEMPLATE = "resolvedTemplate";
  /**
   * Points the mule.home system property at a temporary folder for each test, so nothing touches a
   * real Mule home directory.
   */
  @Rule
  public SystemPropertyTemporaryFolder temporaryFolder = new SystemPropertyTemporaryFolder("mule.home");
  @Mock
  private TransactionalPolicyDeployer policyDeployer;
  @Mock
  private ApiService apiService;
  /**
   * Deep stubs make chained getters on api return mocks instead of null, so the service can read
   * nested values without each one being stubbed.
   */
  @Mock(answer = Answers.RETURNS_DEEP_STUBS)
  private Api api;
  private Policy policy;
  private PolicyDefinition policyDefinition;
  private PolicyDeploymentService policyDeploymentService;
  private PolicyDeploymentTracker policyDeploymentTracker;
  @Mock
  private PolicyFactory policyFactory;
  @Mock
  private PolicyTemplate policyTemplate;


  @Before
  public void setUp() {
    // This stub is the only route from API_KEY to api, and every verification against api depends
    // on it.
    when(apiService.get(API_KEY)).thenReturn(Optional.of(api));
    new DefaultPolicyStore(new EncryptedPropertiesSerializer());
    policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
    // The service resolves APIs through apiService, records deployments in the shared tracker and
    // delegates the actual work to policyDeployer, which is the only mock the tests verify.
    policyDeploymentService = new DefaultPolicyDeploymentService(apiService, policyDeploymentTracker, policyDeployer);
    // This single-key constructor ties the definition to API_KEY alone; the fifth argument is 1
    // here and 2 in policyUpdated, which is the only difference between the old and updated
    // definitions.
    policyDefinition =
        new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY, API_KEY, null, 1, new PolicyConfiguration(emptyMap()));
    policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);
    when(policyFactory.createFromPolicyDefinition(policyDefinition)).thenReturn(policy);
  }


  @Test
  public void newPolicySingleApi() {
    policyDeploymentService.newPolicy(policyDefinition);

    verify(policyDeployer).deploy(policyDefinition, api);
    // Confirms the one deploy was the only call on the deployer, so a duplicate deploy or a stray
    // undeploy would fail the test.
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void newPolicyMultipleApis() {
    ApiImplementation implementation2 = mock(ApiImplementation.class);
    // A plain mock, unlike api, returns null from getters, so getImplementation is stubbed
    // explicitly.
    Api api2 = mock(Api.class);
    when(api2.getImplementation()).thenReturn(implementation2);
    // The list constructor targets both keys, so the service must resolve each one through
    // apiService.
    policyDefinition = new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY,
                                            newArrayList(API_KEY, API_KEY_2), null, 1, new PolicyConfiguration(emptyMap()));
    when(apiService.get(API_KEY_2)).thenReturn(Optional.of(api2));
    policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    policyDeploymentService.newPolicy(policyDefinition);

    verify(policyDeployer).deploy(policyDefinition, api);
    // The service must deploy once for each resolved API: two keys give exactly two deploy calls.
    verify(policyDeployer).deploy(policyDefinition, api2);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void newPolicyForSpecificNotExistingApi() {
    // An empty Optional stands for an unknown API key; the expected outcome is no deployer call
    // and no exception.
    when(apiService.get(API_KEY_2)).thenReturn(Optional.empty());

    policyDefinition =
        new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY, newArrayList(API_KEY_2), null, 1,
                             new PolicyConfiguration(emptyMap()));

    policyDeploymentService.newPolicy(policyDefinition);

    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void policyRemoved() {
    // Removal by definition resolves API_KEY through apiService and undeploys by the definition's
    // name, not by the definition object.
    policyDeploymentService.removePolicy(policyDefinition);

    verify(policyDeployer).undeploy(policyDefinition.getName(), api);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void multipleApisPolicyRemoved() {
    ApiImplementation implementation2 = mock(ApiImplementation.class);
    Api api2 = mock(Api.class);
    when(api2.getImplementation()).thenReturn(implementation2);
    policyDefinition = new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY,
                                            newArrayList(API_KEY, API_KEY_2), null, 1, new PolicyConfiguration(emptyMap()));
    policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);
    when(apiService.get(API_KEY_2)).thenReturn(Optional.of(api2));

    policyDeploymentService.removePolicy(policyDefinition);

    verify(policyDeployer).undeploy(policyDefinition.getName(), api);
    verify(policyDeployer).undeploy(policyDefinition.getName(), api2);
    verifyNoMoreInteractions(policyDeployer);
  }


  @Test
  public void policyRemovedByName() {
    // Seeds the tracker with a deployment on API_KEY before removal, because removePolicy(String)
    // gets only the name and the test expects it to reach api through what the tracker recorded.
    policyDeploymentTracker.policyDeployed(API_KEY,
                                           new PolicyDeploymentStatus(new PolicyDefinitionDeploymentStatus(policyDefinition)));
    policyDeploymentService.removePolicy(policyDefinition.getName());

    verify(policyDeployer).undeploy(policyDefinition.getName(), api);
    verifyNoMoreInteractions(policyDeployer);
  }

  @Test
  public void policyUpdated() {
    PolicyDefinition updatedDefinition =
        new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY, API_KEY, null, 2, new PolicyConfiguration(emptyMap()));

    // Both the current and the updated definition go to the service, which must pass them
    // unchanged, together with the resolved api, to one update call.
    policyDeploymentService.updatePolicy(policyDefinition, updatedDefinition);

    verify(policyDeployer).update(policyDefinition, updatedDefinition, api);

    verifyNoMoreInteractions(policyDeployer);
  }
}
