/*
 * Drives ContractSnapshots through chains of slas and clients calls for one API key. After each
 * chain it checks the contracts and SLA lists produced, the number of getContracts lookups on the
 * API service, locking and debug logging. Each test uses the snapshots fixture from
 * ContractSnapshotsTestCase, then passes one expected list per call, in call order, to
 * checkContractsUpdatesAndMockedInvocations and checkSlaUpdates. The expectations encode the rules
 * under test: a client whose tier id matches no SLA gets a contract without SLA, and SLAs seen
 * earlier stay listed when a later slas call drops them. Clients absent from a later clients call
 * lose their contracts.
 */
package com.garletia.mule.runtime.gw.deployment.contracts;

import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.mocks.BlowUpLock;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

import uk.org.lidalia.slf4jext.Level;

/**
 * MockitoJUnitRunner drives the tests; the snapshots, lock and mocks members used below come from
 * the parent fixture.
 */
@RunWith(MockitoJUnitRunner.class)
public class ContractSnapshotsUnitTestCase extends ContractSnapshotsTestCase {

  @Test
  public void oneTierOneClient() {
    // SLA first, then client: the first call has no clients, so its contract update is empty. The
    // second call pairs client 1 with sla(1) into a single-limit contract.
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractSingleLimit(1)));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void oneClientOneTier() {
    // Reverse order: the client arrives before its tier, so the first update holds a contract
    // without SLA. That contract is filled in once sla(1) arrives, and the SLA list is empty until
    // then.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1)));
    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)));
  }

  @Test
  public void updateTier() {
    // Replacing the SLA for tier 1 rebuilds the existing client's contract around anotherSla(1).
    // The third SLA update lists only the replacement, not both.
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1)))
        .slas(apiKey(), asList(anotherSla(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractSingleLimit(1)), asList(contract(anotherSla(1), client(1))));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)), asList(anotherSla(1)));
  }

  @Test
  public void updateClient() {
    // A new adapter with the same tier id swaps the client in the contract while the SLA stays
    // sla(1).
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(anotherPlatformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractSingleLimit(1)),
        asList(contract(sla(1), anotherClient(1))));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void consecutiveIdempotentTierUpdate() {
    // Repeating an identical slas call still triggers a getContracts lookup. The same contract is
    // expected again, not an empty delta.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1)))
        .slas(apiKey(), asList(sla(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractSingleLimit(1)),
        asList(contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void interleavedIdempotentTierUpdate() {
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractSingleLimit(1)), asList(contractSingleLimit(1)));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void firstIdempotentTierUpdate() {
    // Two SLA calls before any client both leave the contract list empty, because contracts are
    // only built from clients.
    snapshots.slas(apiKey(), asList(sla(1))).slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(platformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, EMPTY_UPDATE, asList(contractSingleLimit(1)));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void consecutiveIdempotentClientUpdate() {
    // An identical clients call repeats the same single-limit contract and SLA list.
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1)))
        .clients(apiKey(), asList(platformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractSingleLimit(1)), asList(contractSingleLimit(1)));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void interleavedIdempotentClientUpdate() {
    // Same repeat, but with the client arriving first: only the first update lacks the SLA.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(platformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractSingleLimit(1)),
        asList(contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void firstIdempotentClientUpdate() {
    // Until a matching SLA arrives, repeated client calls keep yielding the contract without SLA
    // and an empty SLA update.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).clients(apiKey(), asList(platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(noSlaContractForClient(1)),
        asList(contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, EMPTY_SLA_UPDATE, asList(sla(1)));
  }

  @Test
  public void unmatchedTierId() {
    // Client 1 names tier 1 but only sla(1902) exists, so the contract stays without SLA even
    // though the SLA list now holds sla(1902).
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1902)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(noSlaContractForClient(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1902)));
  }

  @Test
  public void unmatchedClientTierId() {
    // Mirror case: sla(1) exists but the client names tier 1902, so its contract has no SLA.
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1902)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(noSlaContractForClient(1902)));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void slaWithMultipleLimits() {
    // A tier carrying several limits yields contractMultiLimit instead of contractSingleLimit.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(slaWithMultipleLimits(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractMultiLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(slaWithMultipleLimits(1)));
  }

  @Test
  public void multipleTiersOneClient() {
    // Only the SLA whose id matches the client's tier is applied. The unmatched
    // slaWithMultipleLimits(1902) is still expected in the SLA list.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(),
        asList(slaWithMultipleLimits(1902), sla(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void multipleClientsOneTier() {
    // Each client is matched on its own: client 1902 finds no tier and keeps a contract without
    // SLA, while client 1 gets sla(1). Expected contracts are listed in adapter order.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1902), platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1902), noSlaContractForClient(1)),
        asList(noSlaContractForClient(1902), contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)));
  }

  @Test
  public void multipleTiersAndClients() {
    // Both clients find their tier here, so each gets the contract type of its SLA.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1902), platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1902), noSlaContractForClient(1)),
        asList(contractMultiLimit(1902), contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void clearContractsWhenClientsRemoved() {
    // An empty clients list clears every contract. The SLAs stay in the third SLA update.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1902), platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902))).clients(apiKey(), asList());

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1902), noSlaContractForClient(1)),
        asList(contractMultiLimit(1902), contractSingleLimit(1)), asList());
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void removeClientWithSla() {
    // Dropping the 1902 client removes only its contract; its SLA remains listed.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1902), platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902))).clients(apiKey(), asList(platformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1902), noSlaContractForClient(1)),
        asList(contractMultiLimit(1902), contractSingleLimit(1)), asList(contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void removeClientWithNoSla() {
    // A null tier id gives clients that never receive an SLA, so both SLA updates are empty.
    String noSla = null;
    snapshots.clients(apiKey(),
        asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(noSla)))
        .clients(apiKey(), asList(platformContractAdapter(noSla)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(noSla)),
        asList(noSlaContractForClient(noSla)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, EMPTY_SLA_UPDATE);
  }

  @Test
  public void removeClientWithAndWithoutSla() {
    String noSla = null;
    // Three clients: two without a tier and a third on tier 1. After the SLAs arrive only the
    // third gains sla(1), and the last clients call leaves only the first contract without SLA.
    snapshots.clients(apiKey(),
        asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(noSla),
            aThirdPlatformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902)))
        .clients(apiKey(), asList(platformContractAdapter(noSla)));

    checkContractsUpdatesAndMockedInvocations(
        asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(noSla), noSlaContractForThirdClient(1)),
        asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(noSla), contract(sla(1), aThirdClient(1))),
        asList(noSlaContractForClient(noSla)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void removeClientWithNoSlaButLeaveAnotherWithSla() {
    String noSla = null;
    // Same start, but the third client survives the last clients call and keeps its sla(1)
    // contract.
    snapshots.clients(apiKey(),
        asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(noSla),
            aThirdPlatformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902)))
        .clients(apiKey(), asList(platformContractAdapter(noSla), aThirdPlatformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(
        asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(noSla), noSlaContractForThirdClient(1)),
        asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(noSla), contract(sla(1), aThirdClient(1))),
        asList(noSlaContractForClient(noSla), contract(sla(1), aThirdClient(1))));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void removeSlaBeingUsedByClient() {
    // An empty slas call after the contract exists leaves contract(sla(1), client(1)) in place and
    // sla(1) still listed.
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList());

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contract(sla(1), client(1))),
        asList(contract(sla(1), client(1))));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void changeSlaBeingUsedByClientKeepsBothSlas() {
    // The slas call that lists only sla(1902) keeps sla(1) beside it, and the client's later move
    // to tier 1902 picks up the new SLA.
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1902)))
        .clients(apiKey(), asList(platformContractAdapter(1902)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contract(sla(1), client(1))),
        asList(contract(sla(1), client(1))), asList(contract(sla(1902), client(1902))));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)), asList(sla(1), sla(1902)), asList(sla(1), sla(1902)));
  }

  @Test
  public void revokeClientWithNoSla() {
    String noSla = null;
    // A client without SLA is dropped and then re-added. It returns as a contract without SLA,
    // while the other client keeps sla(1) at every step.
    snapshots.clients(apiKey(), asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(anotherPlatformContractAdapter(1)))
        .clients(apiKey(), asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(1)),
        asList(noSlaContractForClient(noSla), contract(sla(1), anotherClient(1))), asList(contract(sla(1), anotherClient(1))),
        asList(noSlaContractForClient(noSla), contract(sla(1), anotherClient(1))));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void revokeClientWithSla() {
    String noSla = null;
    // The SLA list goes 1, then 1902, then 1. Since seen SLAs are kept, anotherClient holds
    // contract(sla(1)) at each step, and the SLA list has both ids from the third call on.
    snapshots.clients(apiKey(), asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1))).slas(apiKey(), asList(sla(1902))).slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(1)),
        asList(noSlaContractForClient(noSla), contract(sla(1), anotherClient(1))),
        asList(noSlaContractForClient(noSla), contract(sla(1), anotherClient(1))),
        asList(noSlaContractForClient(noSla), contract(sla(1), anotherClient(1))),
        asList(noSlaContractForClient(noSla), contract(sla(1), anotherClient(1))));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1), sla(1902)), asList(sla(1), sla(1902)),
        asList(sla(1), sla(1902)));
  }

  @Test
  public void addClientsWithNoSla() {
    String noSla = null;
    // Adding a second client without tier yields two contracts without SLA; no SLA update ever
    // appears.
    snapshots.clients(apiKey(), asList(platformContractAdapter(noSla)))
        .clients(apiKey(), asList(platformContractAdapter(noSla), anotherPlatformContractAdapter(noSla)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(noSla)),
        asList(noSlaContractForClient(noSla), noSlaContractForAnotherClient(noSla)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, EMPTY_SLA_UPDATE);
  }

  @Test
  public void clientObtainsSla() {
    // The client starts with a null tier id, so sla(1) is only applied once the adapter names tier
    // 1.
    snapshots.clients(apiKey(), asList(platformContractAdapter(null))).slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(platformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(null)), asList(noSlaContractForClient(null)),
        asList(contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void onlyOneClientChangesSla() {
    // Only the second client moves from tier 1902 to tier 1. The first client's contract is
    // unchanged, and slaWithMultipleLimits(1902) stays listed though unused.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1), anotherPlatformContractAdapter(1902)))
        .slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902))).clients(apiKey(),
            asList(platformContractAdapter(1), anotherPlatformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1), noSlaContractForAnotherClient(1902)),
        asList(contract(sla(1), client(1)), contract(slaWithMultipleLimits(1902), anotherClient(1902))),
        asList(contract(sla(1), client(1)), contract(sla(1), anotherClient(1))));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void multipleClientsSameTier() {
    // Two clients on tier 1 each get their own contract sharing sla(1).
    snapshots.clients(apiKey(), asList(anotherPlatformContractAdapter(1), platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForAnotherClient(1), noSlaContractForClient(1)),
        asList(contract(sla(1), anotherClient(1)), contractSingleLimit(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)));
  }

  @Test
  public void callTiersOrClientWithInvalidApiKey() {
    // With an API key the service does not know, each of the two calls still performs one
    // getContracts lookup. Only that count and the shared API checks are verified.
    snapshots.clients(inexistentApi(), asList(platformContractAdapter(1))).slas(inexistentApi(), asList(sla(1)));

    verify(mocks.apiService(), times(2)).getContracts(inexistentApi());
    verifyApiTestInvocations();
  }

  @Test
  public void removeSlasDoesNotRemoveContracts() {
    // Emptying the SLA list after contracts exist keeps both contracts, including the multi-limit
    // one, and keeps both SLAs listed.
    snapshots.slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902))).clients(apiKey(),
        asList(platformContractAdapter(1902), platformContractAdapter(1))).slas(apiKey(), asList());

  checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractMultiLimit(1902), contractSingleLimit(1)),
        asList(contractMultiLimit(1902), contractSingleLimit(1)));
    checkSlaUpdates(asList(sla(1), slaWithMultipleLimits(1902)), asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void deltaContractsWhenSomeTiersRemoved() {
    // Dropping only slaWithMultipleLimits(1902) behaves like removing all SLAs: both contracts and
    // both SLAs remain.
    snapshots.slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902))).clients(apiKey(),
        asList(platformContractAdapter(1902), platformContractAdapter(1))).slas(apiKey(), asList(sla(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractMultiLimit(1902), contractSingleLimit(1)),
        asList(contractMultiLimit(1902), contractSingleLimit(1)));
    checkSlaUpdates(asList(sla(1), slaWithMultipleLimits(1902)), asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void clientChangesTier() {
    // With both tiers known up front, the client's move from tier 1 to tier 1902 switches it
    // straight to the multi-limit contract.
    snapshots.slas(apiKey(), asList(sla(1), slaWithMultipleLimits(1902))).clients(apiKey(), asList(platformContractAdapter(1)))
        .clients(apiKey(), asList(platformContractAdapter(1902)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractSingleLimit(1)), asList(contractMultiLimit(1902)));
    checkSlaUpdates(asList(sla(1), slaWithMultipleLimits(1902)), asList(sla(1), slaWithMultipleLimits(1902)),
        asList(sla(1), slaWithMultipleLimits(1902)));
  }

  @Test
  public void clientFromNoContractToChangingItTwice() {
    // Trace: null tier gives a contract without SLA, and sla(1) arriving leaves it unchanged.
    // Naming tier 1 gives a single-limit contract, and adding sla(1902) leaves that unchanged.
    // Moving to 1902 gives contractSingleLimit(1902).
    snapshots.clients(apiKey(), asList(platformContractAdapter(null))).slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1), sla(1902)))
        .clients(apiKey(), asList(platformContractAdapter(1902)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(null)), asList(noSlaContractForClient(null)),
        asList(contractSingleLimit(1)), asList(contractSingleLimit(1)), asList(contractSingleLimit(1902)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1)), asList(sla(1), sla(1902)), asList(sla(1), sla(1902)));
  }

  @Test
  public void clientFromNoContractToChangingItTwiceDifferentOrder() {
    // Same end state, but the client names tier 1 before sla(1) exists. The second update is
    // therefore still without SLA, and the first non-empty SLA update comes with the third call.
    snapshots.clients(apiKey(), asList(platformContractAdapter(null))).clients(apiKey(), asList(platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1))).slas(apiKey(), asList(sla(1), sla(1902))).clients(apiKey(), asList(platformContractAdapter(1902)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(null)), asList(noSlaContractForClient(null)),
        asList(contractSingleLimit(1)), asList(contractSingleLimit(1)), asList(contractSingleLimit(1902)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1), sla(1902)),
        asList(sla(1), sla(1902)));
  }

  @Test
  public void evolveClientFromNothingToSlaBackToNothing() {
    // Eight calls, eight expected updates each. After slas(empty) the client on 1902 keeps its
    // contract and both SLAs stay listed, and moving back to tier 1 reuses the kept sla(1).
    // Finally anotherSla(1) replaces sla(1) in the contract and the SLA list, beside the kept
    // sla(1902).
    snapshots.slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(platformContractAdapter(null))).clients(apiKey(), asList(platformContractAdapter(1)))
        .slas(apiKey(), asList(sla(1), sla(1902))).clients(apiKey(), asList(platformContractAdapter(1902)))

        .slas(apiKey(), asList())
        .clients(apiKey(), asList(platformContractAdapter(1)))

        .slas(apiKey(), asList(anotherSla(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE,
            asList(noSlaContractForClient(1)),     asList(contractSingleLimit(1)),
            asList(contractSingleLimit(1)),     asList(contractSingleLimit(1902)),
            asList(contractSingleLimit(1902)),     asList(contractSingleLimit(1)),
            asList(contract(anotherSla(1), client(1))));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)),
            asList(sla(1)), asList(sla(1), sla(1902)),
            asList(sla(1), sla(1902)),  asList(sla(1), sla(1902)),
            asList(sla(1), sla(1902)),         asList(anotherSla(1), sla(1902)));
  }

  @Test
  public void tierChangesClient() {
    // Replacing the only client on tier 1 moves sla(1) onto anotherClient's contract.
    snapshots.slas(apiKey(), asList(sla(1))).clients(apiKey(), asList(platformContractAdapter(1)))
        .clients(apiKey(), asList(anotherPlatformContractAdapter(1)));

    checkContractsUpdatesAndMockedInvocations(EMPTY_UPDATE, asList(contractSingleLimit(1)), asList(contract(sla(1), anotherClient(1))));
    checkSlaUpdates(asList(sla(1)), asList(sla(1)), asList(sla(1)));
  }

  @Test
  public void slasUsesLock() {
    // Even with an empty list, slas takes the lock once and releases it once.
    snapshots.slas(apiKey(), asList());
    verify(lock).lock();
    verify(lock).unlock();
  }

  @Test
  public void clientsUsesLock() {
    // The same single lock and unlock pair holds for clients with an empty list.
    snapshots.clients(apiKey(), asList());
    verify(lock).lock();
    verify(lock).unlock();
  }

  @Test
  public void ifLockThrowsExceptionTiersClosureDoesNotRun() {
    // A fresh ContractSnapshots is built around BlowUpLock instead of the fixture's lock. The
    // helper requires the call to throw and unlock never to run.
    final BlowUpLock blowUpLock = new BlowUpLock();
    Runnable callTiers = () -> new ContractSnapshots(mocks.apiService(), blowUpLock, new DefaultClientFactory()).slas(apiKey(), asList(sla(1)));
    whenLockBlowsUpClosureIsNotExecuted(blowUpLock, callTiers);
  }

  @Test
  public void whenLockThrowsExceptionClientsClosureIsNotExecuted() {
    // Same lock failure check as above, for the clients call.
    final BlowUpLock blowUpLock = new BlowUpLock();
    Runnable callClients = () -> new ContractSnapshots(mocks.apiService(), blowUpLock, new DefaultClientFactory())
        .clients(apiKey(), asList(platformContractAdapter(1)));
    whenLockBlowsUpClosureIsNotExecuted(blowUpLock, callClients);
  }

  @Test
  public void sameClientChangingTiers() {
    // Both SLAs arrive together, so the client's move from tier 1 to 1902 switches contracts
    // directly.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1), sla(1902)))
        .clients(apiKey(), asList(platformContractAdapter(1902)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractSingleLimit(1)),
        asList(contractSingleLimit(1902)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1), sla(1902)), asList(sla(1), sla(1902)));
  }

  @Test
  public void clientChangesTierAndTierAddedAfterwards() {
    // The client moves to tier 1902 before that SLA exists, so it briefly drops to a contract
    // without SLA. It regains an SLA when sla(1902) arrives.
    snapshots.clients(apiKey(), asList(platformContractAdapter(1))).slas(apiKey(), asList(sla(1)))
        .clients(apiKey(), asList(platformContractAdapter(1902))).slas(apiKey(), asList(sla(1902)));

    checkContractsUpdatesAndMockedInvocations(asList(noSlaContractForClient(1)), asList(contractSingleLimit(1)),
        asList(noSlaContractForClient(1902)), asList(contractSingleLimit(1902)));
    checkSlaUpdates(EMPTY_SLA_UPDATE, asList(sla(1)), asList(sla(1)), asList(sla(1), sla(1902)));
  }

  @Test
  public void clientPollsUpdatesWithContractsWithNoTiers() {
    // The expected contract for the null-tier client is built directly with Contract.builder
    // holding only client(null).
    snapshots.clients(apiKey(), asList(platformContractAdapter(null), anotherPlatformContractAdapter(1)));
    checkContractsUpdatesAndMockedInvocations(asList(Contract.builder().withClient(client(null)).build(), noSlaContractForAnotherClient(1)));
    checkSlaUpdates(EMPTY_SLA_UPDATE);
  }

  @Test
  public void updateSlasForApiIsLogged() {
    // The test logger is looked up by the runtime class of snapshots, so it captures what that
    // class logs.
    TestLogger logger = TestLoggerFactory.getTestLogger(snapshots.getClass());

    snapshots.slas(apiKey(), asList(sla(1)));
    // Exactly one event is allowed: a DEBUG message with the API key as its parameter.
    assertThat(logger.getAllLoggingEvents().size(), is(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(Level.DEBUG, "Updating SLAs for API: {}", apiKey())));
  }

  @Test
  public void updateContractsForApiIsLogged() {
    // Same logging check for clients, with the contracts message.
    TestLogger logger = TestLoggerFactory.getTestLogger(snapshots.getClass());

    snapshots.clients(apiKey(), asList(platformContractAdapter(1)));
    assertThat(logger.getAllLoggingEvents().size(), is(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(Level.DEBUG, "Updating Contracts for API: {}", apiKey())));
  }

  /**
   * Fails unless the closure throws a RuntimeException. It then checks that the tracking service
   * was never touched, the shared API checks still hold and unlock was never called, which shows
   * the work under the lock never started.
   */
  private void whenLockBlowsUpClosureIsNotExecuted(BlowUpLock blowUpLock, Runnable closure) {
    boolean blowUpLockExploded = false;
    // The closure runs inside try so its exception reaches the checks below instead of ending the
    // test as an error.
    try {
      closure.run();
    } catch (RuntimeException e) {
      blowUpLockExploded = true;
    }
    if (!blowUpLockExploded) {
      fail("Blow up lock didn't explode");
    }

    verifyNoInteractions(mocks.apiTrackingService());
    verifyApiTestInvocations();
    assertThat(blowUpLock.isUnlockedCalled(), is(false));
  }

  /**
   * Each expected list matches one slas or clients call, so the array length is the number of
   * getContracts(apiKey) lookups expected; updateTier, for example, passes three lists for three
   * calls. After comparing the contract updates, the tracking service must show no interaction
   * beyond those already verified.
   */
  private void checkContractsUpdatesAndMockedInvocations(List<Contract>... expectedUpdates) {
    verify(mocks.apiService(), times(expectedUpdates.length)).getContracts(eq(apiKey()));
    checkContractsUpdates(expectedUpdates);

    verifyApiTestInvocations();
    Mockito.verifyNoMoreInteractions(mocks.apiTrackingService());
  }

  /**
   * Every test uses this one constant key, so eq(apiKey()) in the verifications matches the key
   * passed to snapshots.
   */
  private ApiKey apiKey() {
    return PolicyTestValuesConstants.API_KEY;
  }
}
