/*
 * Checks the DEBUG messages that ContractSnapshot writes when it is fed the platform's SLAs or
 * contracts, capturing them with a test logger bound to that class. Each test builds a snapshot,
 * either empty or seeded with one existing contract, passes one list to platformSlas or
 * platformContracts, and compares every captured event in order. In every test here, an SLA update
 * yields four events (new, modified, not modified, not returned) and a contract update yields
 * three (new, modified, removed), with empty lists logged rather than skipped. Fixture builders
 * such as sla, contractSingleLimit and platformContractAdapter come from the
 * ContractSnapshotsTestCase superclass.
 */
package com.garletia.mule.runtime.gw.deployment.contracts;

import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static java.util.Collections.emptyList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static uk.org.lidalia.slf4jext.Level.DEBUG;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.rule.LogCleanup;

public class ContractSnapshotLoggerTestCase extends ContractSnapshotsTestCase {

    @Rule
    public TestRule chain = RuleChain.outerRule(new LogCleanup());

    private TestLogger logger;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        // Fetched after the superclass setup; it is the logger for ContractSnapshot, so it sees
        // exactly what the snapshot logs.
        logger = TestLoggerFactory.getTestLogger(ContractSnapshot.class);
    }

    @Test
    public void addSlasToNewSnapshot() {
        final ContractSnapshot snapshot = new ContractSnapshot(new DefaultClientFactory());
        snapshot.platformSlas(Arrays.asList(sla(1), slaWithMultipleLimits(1902)));
        // The snapshot starts empty, so both SLAs, ids 1 and 1902, are reported as new, in input
        // order, and the other three lists are logged empty.
        assertThat(logger.getAllLoggingEvents().size(), is(4));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new SLAs: {}", Arrays.asList(sla(1), slaWithMultipleLimits(1902)))));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following SLAs were modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(3), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not returned by the platform: {}", emptyList())));
    }

    @Test
    public void modifySingleSlaIsLogged() {
        // The existing contract carries SLA 1; the platform returns id 1 with multiple limits, so
        // it is logged as modified rather than as new or unmodified.
        final ContractSnapshot snapshot = new ContractSnapshot(Arrays.asList(contractSingleLimit(1)), new DefaultClientFactory());
        snapshot.platformSlas(Arrays.asList(slaWithMultipleLimits(1)));
        assertThat(logger.getAllLoggingEvents().size(), is(4));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new SLAs: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following SLAs were modified: {}", Arrays.asList(slaWithMultipleLimits(1)))));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(3), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not returned by the platform: {}", emptyList())));
    }

    @Test
    public void addAndModifySlasIsLogged() {
        final ContractSnapshot snapshot = new ContractSnapshot(Arrays.asList(contractSingleLimit(1)), new DefaultClientFactory());
        // Id 1 matches the existing SLA but differs, so it is modified; 1902 is unknown, so it is
        // new; each lands in its own event.
        snapshot.platformSlas(Arrays.asList(slaWithMultipleLimits(1), sla(1902)));
        assertThat(logger.getAllLoggingEvents().size(), is(4));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new SLAs: {}", Arrays.asList(sla(1902)))));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following SLAs were modified: {}", Arrays.asList(slaWithMultipleLimits(1)))));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(3), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not returned by the platform: {}", emptyList())));
    }

    @Test
    public void slaNotModifiedIsLogged() {
        final ContractSnapshot snapshot = new ContractSnapshot(Arrays.asList(contractSingleLimit(1)), new DefaultClientFactory());
        // sla(1) equals the existing SLA, so it is logged as not modified, while 1902 is new.
        snapshot.platformSlas(Arrays.asList(sla(1), sla(1902)));
        assertThat(logger.getAllLoggingEvents().size(), is(4));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new SLAs: {}", Arrays.asList(sla(1902)))));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following SLAs were modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not modified: {}", Arrays.asList(sla(1)))));
        assertThat(logger.getAllLoggingEvents().get(3), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not returned by the platform: {}", emptyList())));
    }

    @Test
    public void slaNotReturnedByPlatformdIsLogged() {
        final ContractSnapshot snapshot = new ContractSnapshot(Arrays.asList(contractSingleLimit(1)), new DefaultClientFactory());
        // An empty platform list leaves the existing sla(1) unmatched, so it appears only in the
        // fourth event, not returned by the platform.
        snapshot.platformSlas(Collections.emptyList());
        assertThat(logger.getAllLoggingEvents().size(), is(4));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new SLAs: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following SLAs were modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(3), logMatches(new LoggingEvent(DEBUG, "The following SLAs were not returned by the platform: {}", Arrays.asList(sla(1)))));
    }

    @Test
    public void addContractToNewSnapshot() {
        final ContractSnapshot snapshot = new ContractSnapshot(new DefaultClientFactory());
        // The platform adapters are logged as converted contracts, for example
        // platformContractAdapter(1) as contractNoTier(1), in input order.
        snapshot.platformContracts(Arrays.asList(platformContractAdapter(1), anotherPlatformContractAdapter(1902)));
        assertThat(logger.getAllLoggingEvents().size(), is(3));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new Contracts: {}", Arrays.asList(contractNoTier(1), contract(noTierSla(1902), anotherClient(1902))))));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following Contracts were modified: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following Contracts were removed: {}", emptyList())));
    }

    @Test
    public void modifySingleContractIsLogged() {
        final ContractSnapshot snapshot = new ContractSnapshot(Arrays.asList(contractSingleLimit(1)), new DefaultClientFactory());
        // The argument 1902 differs from the seeded contract's 1, yet the result is logged as one
        // modified contract rather than a new one plus a removed one, so pairing does not rest on
        // that number.
        snapshot.platformContracts(Arrays.asList(platformContractAdapter(1902)));
        assertThat(logger.getAllLoggingEvents().size(), is(3));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new Contracts: {}", emptyList())));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following Contracts were modified: {}", Arrays.asList(contractNoTier(1902)))));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following Contracts were removed: {}", emptyList())));
    }

    @Test
    public void addAndModifyContractsIsLogged() {
        final ContractSnapshot snapshot = new ContractSnapshot(Arrays.asList(contractSingleLimit(1)), new DefaultClientFactory());
        // platformContractAdapter(1902) again pairs with the existing contract and counts as
        // modified, while the adapter built with anotherClient(1) has no counterpart and is new.
        snapshot.platformContracts(Arrays.asList(platformContractAdapter(1902), anotherPlatformContractAdapter(1)));
        assertThat(logger.getAllLoggingEvents().size(), is(3));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new Contracts: {}", Arrays.asList(contract(noTierSla(1), anotherClient(1))))));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following Contracts were modified: {}", Arrays.asList(contractNoTier(1902)))));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following Contracts were removed: {}", emptyList())));
    }

    @Test
    public void removeContractsIsLogged() {
        final ContractSnapshot snapshot = new ContractSnapshot(Arrays.asList(contractSingleLimit(1)), new DefaultClientFactory());
        // With no platform contracts, the seeded contract is logged as removed; contracts report
        // this as removed, whereas SLAs use the not-returned message.
        snapshot.platformContracts(Collections.emptyList());
        assertThat(logger.getAllLoggingEvents().size(), is(3));
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Received new Contracts: {}", Collections.emptyList())));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG, "The following Contracts were modified: {}", Collections.emptyList())));
        assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(DEBUG, "The following Contracts were removed: {}", Arrays.asList(contractSingleLimit(1)))));
    }
}
