/*
 * Drives DefaultGatekeeperStatusTracker through sequences of event calls and checks the
 * GatekeeperStatus it then reports. Every test starts from a fresh tracker on which blocked(false)
 * has already been called, and the expected status depends on the order of calls. From these
 * cases, a new tracker reports AWAITING_TRACKING and tracked alone gives AWAITING_POLICIES. A
 * policy failure gives POLICIES_FAILED. After contractsRequired, applied policies wait in
 * AWAITING_CONTRACTS until contractsAvailable. unblocked gives READY, and untracked gives
 * UNTRACKED.
 */
package com.garletia.mule.runtime.gw.test.model.gatekeeper.status;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.garletia.mule.runtime.gw.model.gatekeeper.status.DefaultGatekeeperStatusTracker;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus;

import org.junit.Before;
import org.junit.Test;

public class GatekeeperStatusTrackerTestCase {

    private DefaultGatekeeperStatusTracker tracker;

    @Before
    public void setup() {
        tracker = new DefaultGatekeeperStatusTracker();
        // Runs before each test, so every expected status below assumes this call as the starting
        // point.
        tracker.blocked(false);
    }

    //AwaitingPolicies
    @Test
    public void awaitingPolicies() {
        tracker.tracked();
        assertThat(tracker.status(), is(GatekeeperStatus.AWAITING_POLICIES));
    }

    @Test
    public void policiesFailed() {
        tracker.tracked();
        tracker.policyFailure();
        assertThat(tracker.status(), is(GatekeeperStatus.POLICIES_FAILED));
    }

    @Test
    public void policiesInitialSuccessAndSubsequentFailure() {
        tracker.tracked();
        tracker.policiesApplied();
        // A failure after a success still gives POLICIES_FAILED, so an earlier policiesApplied
        // does not hold.
        tracker.policyFailure();
        assertThat(tracker.status(), is(GatekeeperStatus.POLICIES_FAILED));
    }

    //AwaitingContracts
    @Test
    public void awaitingContracts() {
        tracker.tracked();
        // contractsRequired comes before policiesApplied here, so applied policies alone do not
        // move past AWAITING_CONTRACTS.
        tracker.contractsRequired();
        tracker.policiesApplied();
        assertThat(tracker.status(), is(GatekeeperStatus.AWAITING_CONTRACTS));
    }

    //AwaitingUnblock
    @Test
    public void awaitingUnblock() {
        tracker.tracked();
        tracker.contractsRequired();
        tracker.policiesApplied();
        tracker.contractsAvailable();
        assertThat(tracker.status(), is(GatekeeperStatus.AWAITING_UNBLOCK));
    }

    @Test
    public void awaitingUnblockNoContracts() {
        tracker.tracked();
        // Without contractsRequired, applied policies go straight to AWAITING_UNBLOCK.
        tracker.policiesApplied();
        assertThat(tracker.status(), is(GatekeeperStatus.AWAITING_UNBLOCK));
    }

    //AwaitingTracking
    @Test
    public void awaitingTracking() {
        assertThat(tracker.status(), is(GatekeeperStatus.AWAITING_TRACKING));
    }

    //Untracked
    @Test
    public void untracked() {
        tracker.untracked();
        assertThat(tracker.status(), is(GatekeeperStatus.UNTRACKED));
    }

    @Test
    public void untrackedAfterSuccessfulTracking() {
        tracker.tracked();
        tracker.policiesApplied();
        // After a full path to unblocked, calling blocked(false) and then untracked still ends in
        // UNTRACKED.
        tracker.unblocked();
        tracker.blocked(false);
        tracker.untracked();
        assertThat(tracker.status(), is(GatekeeperStatus.UNTRACKED));
    }

    //Ready
    @Test
    public void ready() {
        // No tracked call is made, so unblocked alone leads from the initial state to READY.
        tracker.unblocked();
        assertThat(tracker.status(), is(GatekeeperStatus.READY));
    }
}
