/*
 * Tests the cache that keeps the parametrization id under which a policy was applied to an API.
 * Ids are built by the real PolicyParametrizationFactory from a Policy and a mocked
 * ApiImplementation, stored with a Policy and an Api, then read or removed with the
 * PolicyDefinition and the Api. The tests check that a stored id can be read back, that removal
 * clears only the entry for the given definition, and that one policy can hold separate ids for
 * two Api objects.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateResolverException;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;

@RunWith(MockitoJUnitRunner.class)
public class DefaultPolicyParametrizationIdCacheTestCase {

  private static final String RESOLVED_TEMPLATE = "resolvedTemplate";
  private static final String FLOW_NAME = "flowName";
  private static final String SECOND_FLOW_NAME = "secondFlowName";

  /**
   * The cache and factory are fresh for each test because JUnit creates a new instance per test
   * method, so no entries carry over between tests.
   */
  private final DefaultPolicyParametrizationIdCache cache = new DefaultPolicyParametrizationIdCache();
  private final PolicyParametrizationFactory policyParametrizationFactory = new PolicyParametrizationFactory();

  @Mock
  private Api api;
  @Mock
  private PolicySpecification policySpecification;

  private Policy policy;
  private Policy policyTwo;
  private PolicyDefinition policyDefinition;
  private PolicyDefinition policyDefinitionTwo;
  private PolicyTemplate policyTemplate;
  private ApiImplementation apiImplementation;
  private ApiImplementation newApiImplementation;
  private String parametrizationId;
  private String newParametrizationId;

  @Before
  public void setUp() throws PolicyTemplateResolverException {
    apiImplementation = getApiImplementation(FLOW_NAME);
    newApiImplementation = getApiImplementation(SECOND_FLOW_NAME);
    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, 1, new PolicyConfiguration(
                                                                                                                          Collections
                                                                                                                              .emptyMap()));

    // The first policy gets a real PolicyTemplate with a filled descriptor; it is the only Policy
    // passed to buildParametrizationId here, while policyTwo, built on a mock template, is only
    // stored in the cache.
    policyTemplate = new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                                        new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));

    MuleVersion muleVersion = new MuleVersion("4.6.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);
    policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    PolicyTemplate template = Mockito.mock(PolicyTemplate.class);
    // The second definition differs in id, template key and API key; the cache still gets the same
    // api object for it in storeTwoPoliciesAndRemoveOne, so both entries share one Api.
    policyDefinitionTwo =
        new PolicyDefinition("policyId-2", "", POLICY_TEMPLATE_KEY_2, API_KEY_2, Collections.emptyList(), 1,
                             new PolicyConfiguration(
                                                     Collections.emptyMap()));
    policyTwo = new Policy(template, policyDefinitionTwo, RESOLVED_TEMPLATE);

    // Only api has a key stubbed; the api2 mocks made inside tests return null from getKey.
    when(api.getKey()).thenReturn(API_KEY);
  }

  @Test
  public void storeAndGet() {
    parametrizationId = policyParametrizationFactory.buildParametrizationId(policy, apiImplementation);
    cache.store(policy, api, parametrizationId);
    // The id is stored with the Policy but read back with its PolicyDefinition, so the lookup must
    // work from the definition alone.
    assertThat(parametrizationId, is(cache.get(policyDefinition, api)));
  }

  @Test
  public void storeOnePolicyAndRemoveIt() {
    parametrizationId = policyParametrizationFactory.buildParametrizationId(policy, apiImplementation);
    cache.store(policy, api, parametrizationId);
    cache.remove(policyDefinition, api);
    // After removal, get returns null rather than throwing.
    assertThat(null, is(cache.get(policyDefinition, api)));
  }

  @Test
  public void storeTwoPoliciesAndRemoveOne() {
    parametrizationId = policyParametrizationFactory.buildParametrizationId(policy, apiImplementation);
    // This id comes from the first policy with the second implementation; it only needs to be a
    // second value to store under policyTwo.
    newParametrizationId = policyParametrizationFactory.buildParametrizationId(policy, newApiImplementation);
    cache.store(policy, api, parametrizationId);
    cache.store(policyTwo, api, newParametrizationId);
    cache.remove(policyDefinition, api);
    assertThat(null, is(cache.get(policyDefinition, api)));
    // Removing policyDefinition leaves policyTwo's entry on the same api unchanged.
    assertThat(newParametrizationId, is(cache.get(policyDefinitionTwo, api)));
  }

  @Test
  public void storeSamePolicyWithTwoApis() {
    // api2 is an unstubbed mock, a separate object from api with a null key.
    Api api2 = Mockito.mock(Api.class);
    parametrizationId = policyParametrizationFactory.buildParametrizationId(policy, apiImplementation);
    newParametrizationId = policyParametrizationFactory.buildParametrizationId(policy, newApiImplementation);
    cache.store(policy, api, parametrizationId);
    // The same policy is stored twice, once per Api, and the asserts below expect two separate
    // entries rather than the second store replacing the first.
    cache.store(policy, api2, newParametrizationId);

    assertThat(parametrizationId, is(cache.get(policyDefinition, api)));
    assertThat(newParametrizationId, is(cache.get(policyDefinition, api2)));
  }

  /**
   * Overload chain that fills in defaults: hdpService null, ignoreBasePathOnResourceLevel false
   * and application name "app", so only the flow name differs between the implementations built in
   * setUp.
   */
  private ApiImplementation getApiImplementation(String flowName) {
    return getApiImplementation(null, flowName);
  }

  private ApiImplementation getApiImplementation(String hdpService, String flowName) {
    return getApiImplementation(hdpService, false, flowName);
  }

  private ApiImplementation getApiImplementation(String hdpService, boolean ignoreBasePathOnResourceLevel, String flowName) {
    return getApiImplementation(hdpService, "app", ignoreBasePathOnResourceLevel, flowName);
  }

  private ApiImplementation getApiImplementation(String hdpService, String appName, boolean ignoreBasePathOnResourceLevel,
                                                 String flowName) {
    Application application = mock(Application.class);
    when(application.getArtifactName()).thenReturn(appName);

    Flow flow = mock(Flow.class);
    when(flow.getName()).thenReturn(flowName);

    // Every implementation is tied to API_KEY, whichever flow name is passed in.
    return new ApiImplementation(API_KEY, application, flow, hdpService, ignoreBasePathOnResourceLevel);
  }
}
