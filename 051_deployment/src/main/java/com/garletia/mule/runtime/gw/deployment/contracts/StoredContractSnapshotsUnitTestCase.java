/*
 * Tests that stored contract snapshots, given SLA or client updates for an API key, produce an
 * update equal to the contract list already stored on the mocked API. Each test stubs that stored
 * list, calls slas or clients on the inherited snapshots object, then runs one shared check:
 * getContracts was called once per expected update, the updates match, and the tracking service
 * saw no calls.
 */
package com.garletia.mule.runtime.gw.deployment.contracts;

import static java.util.Arrays.asList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class StoredContractSnapshotsUnitTestCase extends ContractSnapshotsTestCase {

    @Test
    public void noSlaStoredContractSlaUpdate() {
        // An empty SLA list still yields the stored no-SLA contract as the single expected update.
        when(mocks.api().getContracts().contracts()).thenReturn(asList(noSlaContractForClient(null)));
        snapshots.slas(apiKey(), asList());
        checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(null)));
    }

    @Test
    public void withSlaStoredContractSlaUpdate() {
        when(mocks.api().getContracts().contracts()).thenReturn(asList(contractSingleLimit(1)));
        snapshots.slas(apiKey(), asList(sla(1)));
        checkContractsUpdatesAndMockedInvocations(asList(contractSingleLimit(1)));
    }

    @Test
    public void noSlaStoredContractClientsUpdate() {
        when(mocks.api().getContracts().contracts()).thenReturn(asList(noSlaContractForClient(null)));
        snapshots.clients(apiKey(), asList(platformContractAdapter(null)));
        checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(null)));
    }

    @Test
    public void withSlaStoredContractClientsUpdate() {
        when(mocks.api().getContracts().contracts()).thenReturn(asList(contractSingleLimit(1)));
        snapshots.clients(apiKey(), asList(platformContractAdapter(1)));
        checkContractsUpdatesAndMockedInvocations(asList(contractSingleLimit(1)));
    }

    @Test
    public void multipleStoredContractsSlaUpdate() {
        // The two identical limit-1 contracts are both kept, so the expected update lists all
        // three in stored order.
        when(mocks.api().getContracts().contracts()).thenReturn(asList(contractSingleLimit(1),
                contractSingleLimit(1), contractSingleLimit(1902)));
        snapshots.slas(apiKey(), asList(sla(1), sla(1902)));
        checkContractsUpdatesAndMockedInvocations(asList(contractSingleLimit(1),
                contractSingleLimit(1), contractSingleLimit(1902)));
    }

    @Test
    public void multipleStoredContractsClientsUpdate() {
        when(mocks.api().getContracts().contracts()).thenReturn(asList(contractSingleLimit(1),
                contractSingleLimit(1), contractSingleLimit(1902)));
        snapshots.clients(apiKey(), asList(platformContractAdapter(1), platformContractAdapter(1),
                platformContractAdapter(1902)));
        checkContractsUpdatesAndMockedInvocations(asList(contractSingleLimit(1),
                contractSingleLimit(1), contractSingleLimit(1902)));
    }

    /**
     * Each vararg list is one expected update. Every test here passes one list, so getContracts
     * must have been called for the key exactly once.
     */
    private void checkContractsUpdatesAndMockedInvocations(List<Contract>... expectedUpdates) {
        verify(mocks.apiService(), times(expectedUpdates.length)).getContracts(eq(apiKey()));
        checkContractsUpdates(expectedUpdates);
        verifyApiTestInvocations();
        verifyNoMoreInteractions(mocks.apiTrackingService());
    }

    /**
     * The same constant key is passed to snapshots and matched with eq in the verification, so
     * both sides refer to one key.
     */
    private ApiKey apiKey() {
        return PolicyTestValuesConstants.API_KEY;
    }
}
