/*
 * Unit tests for DefaultEventsCollectorService, which keeps policy violations and a separate store
 * of extra violation data, each keyed by an id string. Every test builds its own service, so no
 * state carries between tests. Violations are mocks, so only the identity of the stored object is
 * checked: a lookup returns the same instance that was added, wrapped in an Optional, and an
 * unknown or removed id yields Optional.empty(). The last test only constructs
 * EventsCollectorProvider and calls getServiceDefinition.
 */
package com.garletia.mule.gateway.events.collector.service;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mockito.Mockito.mock;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;

public class EventCollectorServiceTestCase {

  @Test
  public void checkName() {
    assertThat(new DefaultEventsCollectorService().getName(), is("EventsCollectorService"));
  }

  @Test
  public void inexistentViolation() {
    // A fresh service holds nothing, so any id lookup gives an empty Optional rather than null or
    // an exception.
    assertThat(new DefaultEventsCollectorService().getPolicyViolation("inexistentId"), is(Optional.empty()));

  }

  @Test
  public void addViolation() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();
    final PolicyViolation policyViolation = mock(PolicyViolation.class);

    collectorService.addPolicyViolation("id", policyViolation);

    assertThat(collectorService.getPolicyViolation("id"), is(Optional.of(policyViolation)));
  }

  /**
   * Adding twice under one id replaces the first value instead of keeping both.
   */
  @Test
  public void onlyLastViolationIsSaved() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();
    final PolicyViolation firstPolicyViolation = mock(PolicyViolation.class);
    final PolicyViolation lastPolicyViolation = mock(PolicyViolation.class);

    collectorService.addPolicyViolation("id", firstPolicyViolation);
    collectorService.addPolicyViolation("id", lastPolicyViolation);

    assertThat(collectorService.getPolicyViolation("id"), is(Optional.of(lastPolicyViolation)));
  }

  /**
   * Entries stored under different ids are kept apart and do not overwrite each other.
   */
  @Test
  public void addAnotherEventViolation() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();

    final PolicyViolation policyViolation1 = mock(PolicyViolation.class);
    final PolicyViolation policyViolation2 = mock(PolicyViolation.class);

    collectorService.addPolicyViolation("id1", policyViolation1);
    collectorService.addPolicyViolation("id2", policyViolation2);

    assertThat(collectorService.getPolicyViolation("id1"), is(Optional.of(policyViolation1)));
    assertThat(collectorService.getPolicyViolation("id2"), is(Optional.of(policyViolation2)));
  }

  @Test
  public void removeViolation() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();

    final PolicyViolation policyViolation = mock(PolicyViolation.class);

    collectorService.addPolicyViolation("id1", policyViolation);
    collectorService.removePolicyViolation("id1");

    assertThat(collectorService.getPolicyViolation("id1"), is(Optional.empty()));
  }

  /**
   * Removing an id that was never added must not throw, and lookups for it stay empty.
   */
  @Test
  public void removeInexistentViolation() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();

    collectorService.removePolicyViolation("id1");

    assertThat(collectorService.getPolicyViolation("id1"), is(Optional.empty()));
  }

  @Test
  public void addViolationExtraData() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();
    final Map<String, Object> data = new HashMap<>();
    data.put("prop1", "value1");

    collectorService.addExtraViolationData("id1", data);

    assertThat(collectorService.getExtraViolationData("id1"), is(Optional.of(data)));
  }

  @Test
  public void removeViolationExtraData() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();
    // An empty map is enough here, since only presence under the id is checked, not its content.
    final Map<String, Object> data = new HashMap<>();

    collectorService.addExtraViolationData("id1", data);

    // double removal
    collectorService.removeExtraViolationData("id1");
    // "id2" was never stored, so this removal exercises the missing-key path.
    collectorService.removeExtraViolationData("id2");

    // removeExtraViolationData returns an Optional; once "id1" has been removed, a second call
    // finds nothing and returns empty.
    assertThat(collectorService.removeExtraViolationData("id1"), is(Optional.empty()));
    assertThat(collectorService.removeExtraViolationData("id2"), is(Optional.empty()));
  }

  @Test
  public void addInexistentViolationExtraData() {
    final DefaultEventsCollectorService collectorService = new DefaultEventsCollectorService();
    assertThat(collectorService.getExtraViolationData("id1"), is(Optional.empty()));
  }

  @Test
  public void untesteableEventProvider() {
    final EventsCollectorProvider eventsCollectorProvider = new EventsCollectorProvider();
    // The test passes as long as getServiceDefinition returns without throwing; its result is not
    // inspected.
    eventsCollectorProvider.getServiceDefinition();
  }
}
