/*
 * Abstract base for ContractSnapshots tests. setUp builds a ContractSnapshots from the mocked API
 * service, a mocked Lock and a DefaultClientFactory. It stubs the main API as known with loaded
 * contracts, and the key 100 as unknown to both lookups. Helpers check the updateContracts and
 * updateSlas calls by capturing their arguments, and build Contract, Client and
 * PlatformContractAdapter fixtures from ApiClientDto values that differ by client id and API id.
 */
package com.garletia.mule.runtime.gw.deployment.contracts;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.NoSla;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.dto.PlatformContractAdapter;
import com.garletia.mule.runtime.gw.deployment.ApiPlatformTestCase;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.Before;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mockito;

public abstract class ContractSnapshotsTestCase extends ApiPlatformTestCase {

  /**
   * Expected argument for an update that carries no contracts; checks compare it by equality, not
   * identity.
   */
  static final List<Contract> EMPTY_UPDATE = new ArrayList<>();
  static final List<Sla> EMPTY_SLA_UPDATE = new ArrayList<>();
  /**
   * Key that the API service reports as absent, for the not-found paths.
   */
  private static final Long INEXISTENT_API_ID = 100L;
  ContractSnapshots snapshots;
  /**
   * A mock lock is injected so subclasses can verify how ContractSnapshots acquires and releases
   * it.
   */
  Lock lock;
  @Captor
  private ArgumentCaptor<List<Contract>> contractCaptor;
  @Captor
  private ArgumentCaptor<List<Sla>> slaCaptor;

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    mocks.singleTrackedApi();
    lock = mock(Lock.class);
    snapshots = new ContractSnapshots(mocks.apiService(), lock, new DefaultClientFactory());

    ApiContracts apiContracts = mocks.api().getContracts();
    // Marks the main API's contracts as already loaded before any test reaches the snapshots.
    Mockito.when(apiContracts.contractsLoaded()).thenReturn(true);

    Mockito.when(mocks.apiService().get(PolicyTestValuesConstants.API_KEY)).thenReturn(of(mocks.api()));
    Mockito.when(mocks.apiService().getContracts(PolicyTestValuesConstants.API_KEY)).thenReturn(ofNullable(apiContracts));

    // The unknown key returns empty from both getContracts and get, so either lookup path sees a
    // missing API.
    Mockito.when(mocks.apiService().getContracts(inexistentApi())).thenReturn(empty());
    Mockito.when(mocks.apiService().get(inexistentApi())).thenReturn(empty());
  }

  void checkContractsUpdates(List<Contract>... expectedUpdates) {
    checkContractsUpdates(mocks.api(), expectedUpdates);
  }

  /**
   * Requires exactly as many updateContracts calls as expected lists and compares each captured
   * list in call order; passing two lists means two calls, the first matching the first list.
   */
  void checkContractsUpdates(Api api, List<Contract>... expectedUpdates) {
    int contractsCount = expectedUpdates.length;

    verify(api.getContracts(), times(contractsCount)).updateContracts(contractCaptor.capture());
    assertThat(contractCaptor.getAllValues(), hasSize(contractsCount));

    for (int i = 0; i < contractsCount; i++) {
      assertThat("Failed on list ith=" + i, contractCaptor.getAllValues().get(i), is(expectedUpdates[i]));
    }
  }

  void checkSlaUpdates(List<Sla>... expectedUpdates) {
    checkSlaUpdates(mocks.api(), expectedUpdates);

  }

  /**
   * Same procedure as the contracts check, applied to updateSlas and the SLA captor.
   */
  void checkSlaUpdates(Api api, List<Sla>... expectedUpdates) {
    int slaCount = expectedUpdates.length;

    verify(api.getContracts(), times(slaCount)).updateSlas(slaCaptor.capture());
    assertThat(slaCaptor.getAllValues(), hasSize(slaCount));

    for (int i = 0; i < slaCount; i++) {
      assertThat("Failed on list ith=" + i, slaCaptor.getAllValues().get(i), is(expectedUpdates[i]));
    }
  }

  /**
   * Pins the exact calls on the API mock: three getTrackingInfo, three getImplementation,
   * getContracts at least once, and nothing else.
   */
  void verifyApiTestInvocations() {
    verify(mocks.api(), times(3)).getTrackingInfo();
    verify(mocks.api(), times(3)).getImplementation();
    verify(mocks.api(), Mockito.atLeastOnce()).getContracts();
    verifyNoMoreInteractions(mocks.api());
  }

  Contract contractMultiLimit(int slaId) {
    return contract(slaWithMultipleLimits(slaId), client(slaId));
  }

  Contract contractSingleLimit(int slaId) {
    return contract(sla(slaId), client(slaId));
  }

  Contract contractNoTier(int slaId) {
    return contract(noTierSla(slaId), client(slaId));
  }

  /**
   * Unlike noSlaContractForClient, this sets NoSla explicitly and uses the client with id 1 under
   * API id 2.
   */
  Contract noSlaContractForAnotherClient(String slaId) {
    return Contract.builder().withClient(anotherClient(slaId))
        .withSla(new NoSla())
        .build();
  }

  Contract noSlaContractForAnotherClient(int slaId) {
    return noSlaContractForAnotherClient(Integer.toString(slaId));
  }

  /**
   * Leaves the SLA unset, so the contract holds whatever the builder uses by default.
   */
  Contract noSlaContractForClient(String slaId) {
    return Contract.builder().withClient(client(slaId)).build();
  }

  Contract noSlaContractForClient(int slaId) {
    return noSlaContractForClient(Integer.toString(slaId));
  }

  Contract noSlaContractForThirdClient(int slaId) {
    return Contract.builder().withClient(aThirdClient(slaId))
        .withSla(new NoSla())
        .build();
  }

  protected Contract contract(Sla sla, Client client) {
    return Contract.builder()
        .withClient(client)
        .withSla(sla)
        .build();
  }

  protected Client client(int slaId) {
    return client(Integer.toString(slaId));
  }

  protected Client client(String slaId) {
    return client(0, slaId);
  }

  protected Client client(int id, int slaId) {
    return client(id, Integer.toString(slaId));
  }

  /**
   * Every "client" helper ends here: client id as given, API id 1, turned into a Client through
   * the adapter; anotherClient uses id 1 and aThirdClient id 2, both under API id 2.
   */
  protected Client client(int id, String slaId) {
    return validClient(platformContractAdapterFromDto(dtoClient(id, 1L, slaId)));
  }

  protected Client anotherClient(int slaId) {
    return anotherClient(Integer.toString(slaId));
  }

  protected Client anotherClient(String slaId) {
    return validClient(platformContractAdapterFromDto(dtoClient(1, 2L, slaId)));
  }

  protected Client aThirdClient(int slaId) {
    return validClient(platformContractAdapterFromDto(dtoClient(2, 2L, Integer.toString(slaId))));
  }

  protected ApiKey inexistentApi() {
    return new ApiKey(INEXISTENT_API_ID);
  }

  protected PlatformContractAdapter platformContractAdapterFromDto(ApiClientDto client) {
    return new PlatformContractAdapter(client);
  }

  protected PlatformContractAdapter platformContractAdapter(int slaId) {
    return platformContractAdapter(Integer.toString(slaId));
  }

  protected PlatformContractAdapter platformContractAdapter(String slaId) {
    return platformContractAdapter(0, slaId);
  }

  protected PlatformContractAdapter platformContractAdapter(int id, String slaId) {
    return platformContractAdapterFromDto(dtoClient(id, 1L, slaId));
  }

  protected PlatformContractAdapter anotherPlatformContractAdapter(int slaId) {
    return anotherPlatformContractAdapter(Integer.toString(slaId));
  }

  protected PlatformContractAdapter anotherPlatformContractAdapter(String slaId) {
    return platformContractAdapterFromDto(dtoClient(1, 2L, slaId));
  }

  protected PlatformContractAdapter aThirdPlatformContractAdapter(int slaId) {
    return platformContractAdapterFromDto(dtoClient(2, 2L, Integer.toString(slaId)));
  }

  /**
   * Builds the Client from the adapter's id, secret and name with the same factory class given to
   * ContractSnapshots in setUp.
   */
  private Client validClient(PlatformContractAdapter platformContractAdapter) {
    return new DefaultClientFactory().create(platformContractAdapter.clientId(), platformContractAdapter.clientSecret(),
                                             platformContractAdapter.clientName());
  }
}
