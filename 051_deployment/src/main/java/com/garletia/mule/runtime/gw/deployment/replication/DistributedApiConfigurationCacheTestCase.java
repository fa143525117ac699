/*
 * Tests DistributedApiConfigurationCache against mocks. The mocked cluster manager returns one
 * mocked ClusterMap for any map name, so every lookup and removal the cache makes lands on that
 * map. Map keys are the string form of the API key's id. The tests cover four cases: getPolicies
 * with a cluster entry, without an entry but with an SLA in the contract repository, without
 * either, and remove.
 */
package com.garletia.mule.runtime.gw.deployment.replication;

import static java.util.Collections.emptyList;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.google.common.collect.Lists;
import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;
import com.garletia.mule.runtime.module.cluster.api.map.ClusterMap;

import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class DistributedApiConfigurationCacheTestCase extends AbstractMuleTestCase {

  /**
   * Entries in clusterMap are keyed by this string, not by the API key object, so the stubs and
   * verifications on the map use it.
   */
  private static final String API_KEY_AS_STRING = PolicyTestValuesConstants.API_KEY.id().toString();
  private ContractRepository contractRepository;
  private DistributedApiConfigurationCache apiConfigurationCache;
  private ClusterMap clusterMap;
  private ClusterManager hazelcastManager;
  private LockFactory lockFactory;

  @Before
  public void setUp() {
    contractRepository = mock(ContractRepository.class);
    clusterMap = mock(ClusterMap.class);
    // Deep stubs make chained calls on the manager's return values yield mocks instead of null, so
    // the cache can use what the manager returns without extra stubbing.
    hazelcastManager = mock(ClusterManager.class, RETURNS_DEEP_STUBS);
    lockFactory = mock(LockFactory.class);
    PolicySetDeploymentService policySetDeploymentService = mock(PolicySetDeploymentService.class);
    ApiService apiService = mock(ApiService.class);
    ContractSnapshots contractSnapshots = mock(ContractSnapshots.class);

    // This stub is registered before the cache is constructed, so any map the cache obtains,
    // during construction or later, is clusterMap.
    when(hazelcastManager.getMap(anyString())).thenReturn(clusterMap);
    apiConfigurationCache = new DistributedApiConfigurationCache(apiService, policySetDeploymentService, contractSnapshots,
                                                                 lockFactory, hazelcastManager, contractRepository);
  }

  @Test
  public void getPolicySet() throws InitialisationException {
    PolicyDefinition policyDefinition = mock(PolicyDefinition.class);
    // The entry wraps a policy set with one mocked definition and FILE_SYSTEM origin, plus an
    // empty list. The test expects that origin to make isFromPlatform report false.
    DistributedApiConfigurationEntry entry = new DistributedApiConfigurationEntry(
                                                                                  new PolicySet(
                                                                                                Lists
                                                                                                    .newArrayList(policyDefinition),
                                                                                                PolicySet.PolicySetOrigin.FILE_SYSTEM),
                                                                                  emptyList());
    // Both get and containsKey are stubbed on the string key, so the cache finds the entry
    // whichever check it makes first.
    when(clusterMap.get(API_KEY_AS_STRING)).thenReturn(entry);
    when(clusterMap.containsKey(API_KEY_AS_STRING)).thenReturn(true);

    Optional<PolicySet> policySet = apiConfigurationCache.getPolicies(PolicyTestValuesConstants.API_KEY);

    assertThat(policySet.isPresent(), is(true));
    assertThat(policySet.get().isFromPlatform(), is(false));
    assertThat(policySet.get().getPolicyDefinitions(), hasSize(1));
    assertThat(policySet.get().getPolicyDefinitions(), hasItems(policyDefinition));
  }

  @Test
  public void getEmptySet() throws InitialisationException {
    // There is no cluster entry but the repository reports an SLA for the key. The cache must then
    // still return a present policy set, empty and not from the platform.
    when(clusterMap.containsKey(PolicyTestValuesConstants.API_KEY)).thenReturn(false);
    when(contractRepository.containsSla(PolicyTestValuesConstants.API_KEY)).thenReturn(true);

    Optional<PolicySet> policySet = apiConfigurationCache.getPolicies(PolicyTestValuesConstants.API_KEY);

    assertThat(policySet.isPresent(), is(true));
    assertThat(policySet.get().isFromPlatform(), is(false));
    assertThat(policySet.get().getPolicyDefinitions(), is(empty()));
  }

  @Test
  public void getEmpty() throws InitialisationException {
    // With neither a cluster entry nor an SLA, getPolicies must return an empty Optional rather
    // than an empty policy set.
    when(clusterMap.containsKey(PolicyTestValuesConstants.API_KEY)).thenReturn(false);
    when(contractRepository.containsSla(PolicyTestValuesConstants.API_KEY)).thenReturn(false);

    Optional<PolicySet> policySet = apiConfigurationCache.getPolicies(PolicyTestValuesConstants.API_KEY);

    assertThat(policySet.isPresent(), is(false));
  }

  @Test
  public void remove() {
    apiConfigurationCache.remove(PolicyTestValuesConstants.API_KEY);

    // Removal must touch the map only once, by the string key, with no other map calls.
    verify(clusterMap).remove(API_KEY_AS_STRING);
    verifyNoMoreInteractions(clusterMap);

    // Across construction and remove together, the manager must see exactly one getMap and one
    // getClusterId call and nothing else.
    verify(hazelcastManager, times(1)).getMap(anyString());
    verify(hazelcastManager, times(1)).getClusterId();
    verifyNoMoreInteractions(hazelcastManager);
  }
}
