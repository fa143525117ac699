/*
 * Checks that StandaloneApiConfigurationCache, once initialised, serves the policies the
 * deployment service reports as stored per API, and falls back on the contract repository when
 * none are stored. Each test stubs the mocks before calling initializeCache, then reads the result
 * through getPolicies.
 */
package com.garletia.mule.runtime.gw.deployment.replication;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.InitialisationException;

/**
 * Tests {@link StandaloneApiConfigurationCache}
 */

public class StandaloneApiConfigurationCacheTestCase {

  private PolicySetDeploymentService policySetDeploymentService;
  private ContractRepository contractRepository;

  private StandaloneApiConfigurationCache apiConfigurationCache;

  @Before
  public void setUp() {
    this.policySetDeploymentService = mock(PolicySetDeploymentService.class);
    this.contractRepository = mock(ContractRepository.class);
    this.apiConfigurationCache = new StandaloneApiConfigurationCache(policySetDeploymentService);

    // The constructor takes only the deployment service, so the contract repository mock is
    // written into the cache's contractRepository field by reflection.
    overrideVariable("contractRepository").in(apiConfigurationCache).with(contractRepository);
  }


  @Test
  public void getPolicySet() throws InitialisationException {
    final PolicyDefinition policyDefinition = setDeploymentServiceWithPolicy();

    final Optional<PolicySet> policySet = initializeCache().getPolicies(API_KEY);

    // Stored policies come back as a present set not marked as from the platform, holding exactly
    // the one stored definition.
    assertThat(policySet.isPresent(), is(true));
    assertThat(policySet.get().isFromPlatform(), is(false));
    assertThat(policySet.get().getPolicyDefinitions(), hasSize(1));
    assertThat(policySet.get().getPolicyDefinitions(), hasItems(policyDefinition));
  }

  @Test
  public void getEmptySet() throws InitialisationException {
    when(policySetDeploymentService.storedOnlinePoliciesByApi()).thenReturn(new HashMap<>());

    // With no stored policies, an API that has an SLA still gets a present but empty policy set.
    when(contractRepository.containsSla(API_KEY)).thenReturn(true);

    final Optional<PolicySet> policySet = initializeCache().getPolicies(API_KEY);

    assertThat(policySet.isPresent(), is(true));
    assertThat(policySet.get().isFromPlatform(), is(false));
    assertThat(policySet.get().getPolicyDefinitions(), empty());
  }

  @Test
  public void getEmpty() throws InitialisationException {
    when(policySetDeploymentService.storedOnlinePoliciesByApi()).thenReturn(new HashMap<>());
    // With neither stored policies nor an SLA, the cache reports no set at all.
    when(contractRepository.containsSla(API_KEY)).thenReturn(false);

    final Optional<PolicySet> policySet = initializeCache().getPolicies(API_KEY);

    assertThat(policySet.isPresent(), is(false));
  }

  @Test
  public void remove() throws InitialisationException {
    setDeploymentServiceWithPolicy();

    // containsSla is not stubbed here, so the mock answers false; once the entry is removed,
    // getPolicies falls through to the empty Optional.
    initializeCache().remove(API_KEY);

    assertThat(apiConfigurationCache.getPolicies(API_KEY), is(Optional.empty()));
  }

  private StandaloneApiConfigurationCache initializeCache() {
    // Initialises with a throwaway tracking service mock that no test verifies.
    apiConfigurationCache.initialise(mock(ApiTrackingService.class));
    return apiConfigurationCache;
  }

  private PolicyDefinition setDeploymentServiceWithPolicy() {
    final PolicyDefinition policyDefinition = mock(PolicyDefinition.class);
    // A single-key map from API_KEY to one mocked definition; the definition is returned so tests
    // can check it is the very item served.
    final Map<ApiKey, List<PolicyDefinition>> map =
        ImmutableMap.of(API_KEY, newArrayList(policyDefinition));
    when(policySetDeploymentService.storedOnlinePoliciesByApi()).thenReturn(map);
    return policyDefinition;
  }

}
