/*
 * Checks how DistributedPoliciesMapEntryListener reacts to add, update and remove events from a
 * replicated policies map, using mocked services and a capturing test logger. Each test builds a
 * deep-stubbed EntryEvent, and its isLocalMember flag picks the path. Events marked local only
 * produce debug log lines. The others make the listener ask ApiService whether the API is deployed
 * and then either deploy policies and SLAs or conciliate policy definitions, or, on removal,
 * untrack the API. Assertions pin both the exact service calls and the exact sequence of logged
 * debug lines.
 */
package com.garletia.mule.runtime.gw.deployment.replication;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import static uk.org.lidalia.slf4jext.Level.DEBUG;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.anypoint.tests.logger.LogMatcher;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.module.cluster.api.map.EntryEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.rule.LogCleanup;

/**
 * Raw EntryEvent mocks are passed where generic events are expected, which is what raises the
 * unchecked warnings suppressed here.
 */
@SuppressWarnings("unchecked")
public class DistributedPoliciesMapEntryListenerTestCase {

  /**
   * Every test asserts an exact number of captured log events, so each must start without events
   * left over from earlier tests; LogCleanup is the outermost rule around every test.
   */
  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  /**
   * Returned by the config entry's hashCode and expected as the hashCode argument of the added and
   * updated log lines, so those assertions do not depend on an identity hash code.
   */
  private static final int OVERRIDDEN_HASHCODE = 1902;

  private DistributedPoliciesMapEntryListener entryListener;
  private TestLogger logger;
  private ApiService apiService;
  private ApiTrackingService apiTrackingService;
  private ContractSnapshots contractSnapshots;
  private PolicyDefinition policyDefinition;
  private PolicySetDeploymentService policySetDeploymentService;

  @Before
  public void setUp() {
    apiService = mock(ApiService.class);
    policySetDeploymentService = mock(PolicySetDeploymentService.class);
    contractSnapshots = mock(ContractSnapshots.class);

    // Captures events logged through the listener class's logger; tests read them back with
    // getAllLoggingEvents in the order they were logged.
    logger = TestLoggerFactory.getTestLogger(DistributedPoliciesMapEntryListener.class);

    policyDefinition = mock(PolicyDefinition.class);
    apiTrackingService = mock(ApiTrackingService.class);

    // The listener is built from the same mocks the tests later verify, and the final false
    // argument is the same for every test.
    entryListener =
        new DistributedPoliciesMapEntryListener(apiService, apiTrackingService, policySetDeploymentService, contractSnapshots, false);
  }

  @Test
  public void entryAddedLocalMember() {
    EntryEvent entry = mockEntry(true);

    entryListener.entryAdded(entry);

    // A local event stops after its single debug line, so none of the four services may be
    // touched.
    verifyNoServiceInteractions();

    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(entryAddedDebugLine()));
  }

  @Test
  public void deployApiEntryAddedNonLocalMember() {
    // isDeployed decides the branch: true leads to the SLA and policy deployment calls checked in
    // assertWithDeployedApi.
    when(apiService.isDeployed(any())).thenReturn(true);
    EntryEvent<String, DistributedApiConfigurationEntry> entry = mockEntry(false);
    entryListener.entryAdded(entry);

    assertWithDeployedApi(entry);
    assertStoringLogs();
  }

  @Test
  public void notDeployedApiEntryAddedNonLocalMember() {
    // With false the listener must instead conciliate the stored policy definitions, and no SLA
    // snapshot is taken.
    when(apiService.isDeployed(any())).thenReturn(false);
    EntryEvent<String, DistributedApiConfigurationEntry> entry = mockEntry(false);
    entryListener.entryAdded(entry);

    assertWithNotDeployedApi(entry);
    assertStoringLogs();
  }

  @Test
  public void entryUpdateLocalMember() {
    EntryEvent entry = mockEntry(true);

    entryListener.entryUpdated(entry);

    verifyNoServiceInteractions();
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(entryModifiedDebugLine()));
  }

  @Test
  public void deployApiEntryUpdatedNonLocalMember() {
    when(apiService.isDeployed(any())).thenReturn(true);
    EntryEvent<String, DistributedApiConfigurationEntry> entry = mockEntry(false);
    entryListener.entryUpdated(entry);

    assertWithDeployedApi(entry);
    assertUpdatingLogs();
  }

  @Test
  public void notDeployedApiEntryUpdatedNonLocalMember() {
    when(apiService.isDeployed(any())).thenReturn(false);
    EntryEvent<String, DistributedApiConfigurationEntry> entry = mockEntry(false);
    entryListener.entryUpdated(entry);

    assertWithNotDeployedApi(entry);
    assertUpdatingLogs();
  }

  @Test
  public void onEntryRemovedLocalMember() {
    final EntryEvent entry = mockEntry(true);

    entryListener.entryRemoved(entry);

    verify(entry).isLocalMember();
    // The exact read count is pinned, so one more or one fewer getKey call on the listener's local
    // removal path makes this test fail.
    verify(entry, times(2)).getKey();
    verifyNoInteractions(apiTrackingService);

    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(entryRemovedDebugLine()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(firedRemovalDebugLine()));
  }

  @Test
  public void onEntryRemovedNonLocalMember() {
    final EntryEvent entry = mockEntry(false);

    entryListener.entryRemoved(entry);

    verify(entry).isLocalMember();
    // The non-local path reads the key one more time than the local one. The untracked key must
    // equal API_KEY even though the event only carries its id as a string.
    verify(entry, times(3)).getKey();
    verify(apiTrackingService).apiUntracked(API_KEY);
    verifyNoMoreInteractions(apiTrackingService);

    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(entryRemovedDebugLine()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(removingEntryDebugLine()));
  }

  /**
   * Deep stubs make any unstubbed getter chain on the event return mocks instead of null. getValue
   * is stubbed with one entry built once, so every later getValue call, in the listener and in the
   * assert helpers, yields the same PolicySet and SLA list instances that the eq matchers compare.
   */
  private EntryEvent<String, DistributedApiConfigurationEntry> mockEntry(boolean isLocalMember) {
    EntryEvent entry = mock(EntryEvent.class, RETURNS_DEEP_STUBS);
    when(entry.getKey()).thenReturn(API_KEY.id().toString());
    when(entry.getValue()).thenReturn(apiConfigurationEntry());
    when(entry.isLocalMember()).thenReturn(isLocalMember);
    return entry;
  }

  /**
   * Used for local events, which must not reach any service.
   */
  private void verifyNoServiceInteractions() {
    verifyNoInteractions(contractSnapshots);
    verifyNoInteractions(apiTrackingService);
    verifyNoInteractions(apiService);
    verifyNoInteractions(policySetDeploymentService);
  }

  /**
   * A non-local add produces exactly two debug lines: the generic added line first, then the
   * backup storing line.
   */
  private void assertStoringLogs() {
    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(entryAddedDebugLine()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(entryStoringDebugLine()));
  }

  /**
   * A non-local update mirrors the add case, with the updated line followed by the backup updating
   * line.
   */
  private void assertUpdatingLogs() {
    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(entryModifiedDebugLine()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(entryBackupDebugLine()));
  }

  /**
   * For a deployed API the listener must check deployment once, pass the SLAs to contractSnapshots
   * and the policy set to policiesForApi, and make no other service call; tracking is only touched
   * on removal.
   */
  private void assertWithDeployedApi(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    ApiKey apiKey = API_KEY;
    PolicySet policySet = entry.getValue().getPolicySet();
    List<Sla> slas = entry.getValue().getSlas();

    verify(apiService).isDeployed(apiKey);
    verify(contractSnapshots).slas(eq(apiKey), eq(slas));
    verify(policySetDeploymentService).policiesForApi(eq(apiKey), eq(policySet));
    verifyNoMoreInteractions(apiService);
    verifyNoMoreInteractions(contractSnapshots);
    verifyNoMoreInteractions(policySetDeploymentService);
    verifyNoInteractions(apiTrackingService);
  }

  /**
   * For an API that is not deployed, only isDeployed and conciliatePolicies with the set's
   * definition list may run, and contract snapshots stay untouched.
   */
  private void assertWithNotDeployedApi(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    ApiKey apiKey = API_KEY;
    List<PolicyDefinition> policyDefinitions = entry.getValue().getPolicySet().getPolicyDefinitions();

    verify(apiService).isDeployed(apiKey);
    verify(policySetDeploymentService).conciliatePolicies(eq(apiKey), eq(policyDefinitions));
    verifyNoMoreInteractions(apiService);
    verifyNoMoreInteractions(policySetDeploymentService);
    verifyNoInteractions(apiTrackingService);
    verifyNoInteractions(contractSnapshots);
  }

  /**
   * Builds a platform-origin policy set holding the single mocked definition, plus an empty SLA
   * list.
   */
  private DistributedApiConfigurationEntry apiConfigurationEntry() {
    return new DistributedApiConfigurationEntry(new PolicySet(asList(policyDefinition), PolicySet.PolicySetOrigin.PLATFORM),
                                                new ArrayList<Sla>()) {

      private static final long serialVersionUID = -7490827916319887757L;

      // Fixed hash code, as expected in the logged lines
      @Override
      public int hashCode() {
        return OVERRIDDEN_HASHCODE;
      }
    };
  }

  private LoggingEvent removingEntryDebugLine() {
    // Logged only for non-local removals, right after the generic removed line.
    return new LoggingEvent(DEBUG, "Removing map entry [{}] as the requester is not us.", API_KEY);
  }

  private LoggingEvent entryRemovedDebugLine() {
    return new LoggingEvent(DEBUG, "Policies map entry removed [{}].", API_KEY);
  }

  private LoggingEvent firedRemovalDebugLine() {
    return new LoggingEvent(DEBUG, "Local member fired the removal of [{}].", API_KEY);
  }

  private LoggingEvent entryAddedDebugLine() {
    // The second placeholder argument is expected to be null; the third is the overridden hash
    // code of the entry value.
    return new LoggingEvent(DEBUG, "Policies map entry added [{}] by {} [hashCode={}]",
                            API_KEY, null, OVERRIDDEN_HASHCODE);
  }

  private LoggingEvent entryStoringDebugLine() {
    return new LoggingEvent(DEBUG, "Storing map entry [{}] into map store as a backup", API_KEY);
  }

  private LoggingEvent entryModifiedDebugLine() {
    return new LoggingEvent(DEBUG, "Policies map entry updated [{}] by {} [hashCode={}]",
                            API_KEY, null, OVERRIDDEN_HASHCODE);
  }

  private LoggingEvent entryBackupDebugLine() {
    return new LoggingEvent(DEBUG, "Updating map entry [{}] into map store as a backup", API_KEY);
  }

}
