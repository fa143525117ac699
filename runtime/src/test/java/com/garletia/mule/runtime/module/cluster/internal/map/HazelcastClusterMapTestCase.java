/*
 * Checks that HazelcastClusterMap forwards map operations to a mocked Hazelcast IMap and
 * translates Hazelcast failures into cluster exceptions. Each test gets a fresh mock and wrapper
 * from setUp. Some tests stub the mock and then verify that the wrapper made the matching call or
 * returned the stubbed result. Other tests make one operation throw and pass only if the wrapper
 * throws the expected type. A SplitBrainProtectionException must surface as
 * ClusterQuorumException, and a general HazelcastException as ClusterRuntimeException.
 */
package com.garletia.mule.runtime.module.cluster.internal.map;

import static java.util.UUID.randomUUID;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.MapListener;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterRuntimeException;
import com.garletia.mule.runtime.module.cluster.api.map.EntryListener;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mule.tck.junit4.AbstractMuleTestCase;

/**
 * Tests {@link HazelcastClusterMap}
 */
@Feature("Clustering")
@Story("Distributed map")
@Issue("W-14002190")
public class HazelcastClusterMapTestCase extends AbstractMuleTestCase {

  /**
   * Mocked Hazelcast map behind the wrapper; JUnit runs setUp before every test, so each test
   * starts with a new mock and no leftover stubs or recorded calls.
   */
  private IMap<String, String> hazelcastMap;

  /**
   * Wrapper under test, always built over the current hazelcastMap mock.
   */
  private HazelcastClusterMap<String, String> clusterMap;

  @Before
  public void setUp() {
    hazelcastMap = mock(IMap.class);
    // Gives any listener registration a non-null random UUID as its id, since an unstubbed mock
    // would return null; this stub is in place before the wrapper is constructed.
    when(hazelcastMap.addEntryListener(any(MapListener.class), anyBoolean())).thenReturn(randomUUID());

    clusterMap = new HazelcastClusterMap<>(hazelcastMap);
  }

  @Test
  public void putDelegatesToHazelcastMap() {
    clusterMap.put("key", "value");
    // A plain verify means put was called exactly once with these same arguments.
    verify(hazelcastMap).put("key", "value");
  }

  @Test
  public void getDelegatesToHazelcastMap() {
    when(hazelcastMap.get("key")).thenReturn("value");
    // The value comes only from the stub above, so getting "value" back shows the wrapper returns
    // what the Hazelcast map returns.
    final String result = clusterMap.get("key");
    verify(hazelcastMap).get("key");
    assertThat(result, is("value"));
  }

  @Test
  public void removeDelegatesToHazelcastMap() {
    clusterMap.remove("key");
    verify(hazelcastMap).remove("key");
  }

  @Test
  public void sizeDelegatesToHazelcast() {
    when(clusterMap.size()).thenReturn(3);
    final int result = clusterMap.size();
    verify(hazelcastMap).size();
    assertThat(result, is(3));
  }

  @Test
  public void containsKeyDelegatesToHazelcast() {
    when(clusterMap.containsKey("yes")).thenReturn(true);
    when(clusterMap.containsKey("no")).thenReturn(false);
    final boolean containsYes = clusterMap.containsKey("yes");
    final boolean containsNo = clusterMap.containsKey("no");
    // Each key is checked once, so both lookups must reach the mock as two separate calls.
    verify(hazelcastMap).containsKey("yes");
    verify(hazelcastMap).containsKey("no");
    assertThat(containsYes, is(true));
    assertThat(containsNo, is(false));
  }

  @Test
  public void containsValueDelegatesToHazelcast() {
    when(clusterMap.containsValue("yes")).thenReturn(true);
    when(clusterMap.containsValue("no")).thenReturn(false);
    final boolean containsYes = clusterMap.containsValue("yes");
    final boolean containsNo = clusterMap.containsValue("no");
    verify(hazelcastMap).containsValue("yes");
    verify(hazelcastMap).containsValue("no");
    assertThat(containsYes, is(true));
    assertThat(containsNo, is(false));
  }

  @Test
  public void addEntryListenerAdaptsTheEntryListenerAndDelegates() {
    // The Mule-side listener is a mock; only the object handed to Hazelcast is inspected, not any
    // events.
    EntryListener<String, String> muleEntryListener = mock(EntryListener.class);
    // Captures whatever listener the wrapper passes to Hazelcast, so the test can check its type
    // afterwards.
    ArgumentCaptor<MapListener> wrapperCaptor = ArgumentCaptor.forClass(MapListener.class);
    clusterMap.addEntryListener(muleEntryListener);
    // In Hazelcast's addEntryListener(listener, includeValue), true asks for entry values to be
    // carried in events; the test requires that flag.
    verify(hazelcastMap).addEntryListener(wrapperCaptor.capture(), eq(true));
    // Together with the next assertion, this requires the wrapper to hand Hazelcast a MapListener
    // adapter rather than the Mule listener object itself.
    assertThat(wrapperCaptor.getValue(), not(instanceOf(EntryListener.class)));
    assertThat(wrapperCaptor.getValue(), instanceOf(MapListener.class));
  }

  @Test(expected = ClusterQuorumException.class)
  public void addEntryListenerQuorumError() {
    // Replaces the setUp stub with one matching any arguments. Mockito creates the exception from
    // its class when the call is made.
    when(hazelcastMap.addEntryListener(any(), anyBoolean())).thenThrow(SplitBrainProtectionException.class);
    EntryListener<String, String> muleEntryListener = mock(EntryListener.class);
    clusterMap.addEntryListener(muleEntryListener);
  }

  @Test(expected = ClusterRuntimeException.class)
  public void addEntryListenerRuntimeError() {
    when(hazelcastMap.addEntryListener(any(), anyBoolean())).thenThrow(HazelcastException.class);
    EntryListener<String, String> muleEntryListener = mock(EntryListener.class);
    clusterMap.addEntryListener(muleEntryListener);
  }

  @Test(expected = ClusterQuorumException.class)
  public void removeListenerQuorumError() {
    when(hazelcastMap.removeEntryListener(any())).thenThrow(SplitBrainProtectionException.class);
    // Any id works here, because the stub matches every argument.
    clusterMap.removeEntryListener(randomUUID());
  }

  @Test(expected = ClusterRuntimeException.class)
  public void removeListenerRuntimeError() {
    when(hazelcastMap.removeEntryListener(any())).thenThrow(HazelcastException.class);
    clusterMap.removeEntryListener(randomUUID());
  }

  @Test(expected = ClusterQuorumException.class)
  public void sizeQuorumError() {
    // The quorum and runtime tests below come in pairs for each operation. They differ only in the
    // Hazelcast exception thrown, which fixes the mapping each wrapper method must apply.
    when(hazelcastMap.size()).thenThrow(SplitBrainProtectionException.class);
    clusterMap.size();
  }

  @Test(expected = ClusterRuntimeException.class)
  public void sizeRuntimeError() {
    when(hazelcastMap.size()).thenThrow(HazelcastException.class);
    clusterMap.size();
  }

  @Test(expected = ClusterQuorumException.class)
  public void isEmptyQuorumError() {
    when(hazelcastMap.isEmpty()).thenThrow(SplitBrainProtectionException.class);
    clusterMap.isEmpty();
  }

  @Test(expected = ClusterRuntimeException.class)
  public void isEmptyRuntimeError() {
    when(hazelcastMap.isEmpty()).thenThrow(HazelcastException.class);
    clusterMap.isEmpty();
  }

  @Test(expected = ClusterQuorumException.class)
  public void clearQuorumError() {
    // clear returns void, so the failure has to be stubbed with doThrow; when(...) needs a call
    // that returns a value.
    doThrow(SplitBrainProtectionException.class).when(hazelcastMap).clear();
    clusterMap.clear();
  }

  @Test(expected = ClusterRuntimeException.class)
  public void clearRuntimeError() {
    doThrow(HazelcastException.class).when(hazelcastMap).clear();
    clusterMap.clear();
  }

  @Test(expected = ClusterQuorumException.class)
  public void containsKeyQuorumError() {
    when(hazelcastMap.containsKey(any())).thenThrow(SplitBrainProtectionException.class);
    // The argument does not matter, since the stub matches any key.
    clusterMap.containsKey("");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void containsKeyRuntimeError() {
    when(hazelcastMap.containsKey(any())).thenThrow(HazelcastException.class);
    clusterMap.containsKey("");
  }

  @Test(expected = ClusterQuorumException.class)
  public void containsValueQuorumError() {
    when(hazelcastMap.containsValue(any())).thenThrow(SplitBrainProtectionException.class);
    clusterMap.containsValue("");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void containsValueRuntimeError() {
    when(hazelcastMap.containsValue(any())).thenThrow(HazelcastException.class);
    clusterMap.containsValue("");
  }

  @Test(expected = ClusterQuorumException.class)
  public void getQuorumError() {
    when(hazelcastMap.get(any())).thenThrow(SplitBrainProtectionException.class);
    clusterMap.get("");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void getRuntimeError() {
    when(hazelcastMap.get(any())).thenThrow(HazelcastException.class);
    clusterMap.get("");
  }

  @Test(expected = ClusterQuorumException.class)
  public void putQuorumError() {
    // Both arguments are matched by any(), so put fails for every key and value.
    when(hazelcastMap.put(any(), any())).thenThrow(SplitBrainProtectionException.class);
    clusterMap.put("", "");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void putRuntimeError() {
    when(hazelcastMap.put(any(), any())).thenThrow(HazelcastException.class);
    clusterMap.put("", "");
  }

  @Test(expected = ClusterQuorumException.class)
  public void removeQuorumError() {
    when(hazelcastMap.remove(any())).thenThrow(SplitBrainProtectionException.class);
    clusterMap.remove("");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void removeRuntimeError() {
    when(hazelcastMap.remove(any())).thenThrow(HazelcastException.class);
    clusterMap.remove("");
  }

  /**
   * mock(Map.class) yields a raw Map, hence the unchecked and rawtypes warnings being suppressed.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Test(expected = ClusterQuorumException.class)
  public void putAllQuorumError() {
    // putAll is void, so doThrow is used here as it is for clear.
    doThrow(SplitBrainProtectionException.class).when(hazelcastMap).putAll(any());
    // The map passed in is an empty-behaving mock; its contents are irrelevant because the putAll
    // stub matches any argument.
    clusterMap.putAll(mock(Map.class));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Test(expected = ClusterRuntimeException.class)
  public void putAllRuntimeError() {
    doThrow(HazelcastException.class).when(hazelcastMap).putAll(any());
    clusterMap.putAll(mock(Map.class));
  }

  @Test(expected = ClusterQuorumException.class)
  public void keySetQuorumError() {
    // The view-returning methods are covered too, so failures while fetching keySet, values and
    // entrySet must be translated like single-entry calls.
    when(hazelcastMap.keySet()).thenThrow(SplitBrainProtectionException.class);
    clusterMap.keySet();
  }

  @Test(expected = ClusterRuntimeException.class)
  public void keySetRuntimeError() {
    when(hazelcastMap.keySet()).thenThrow(HazelcastException.class);
    clusterMap.keySet();
  }

  @Test(expected = ClusterQuorumException.class)
  public void valuesQuorumError() {
    when(hazelcastMap.values()).thenThrow(SplitBrainProtectionException.class);
    clusterMap.values();
  }

  @Test(expected = ClusterRuntimeException.class)
  public void valuesRuntimeError() {
    when(hazelcastMap.entrySet()).thenThrow(HazelcastException.class);
    clusterMap.entrySet();
  }

  @Test(expected = ClusterQuorumException.class)
  public void entrySetQuorumError() {
    when(hazelcastMap.entrySet()).thenThrow(SplitBrainProtectionException.class);
    clusterMap.entrySet();
  }

  @Test(expected = ClusterRuntimeException.class)
  public void entrySetRuntimeError() {
    when(hazelcastMap.entrySet()).thenThrow(HazelcastException.class);
    clusterMap.entrySet();
  }

  @Test(expected = ClusterQuorumException.class)
  public void putIfAbsentQuorumError() {
    // putIfAbsent goes through the same translation as put.
    when(hazelcastMap.putIfAbsent(any(), any())).thenThrow(SplitBrainProtectionException.class);
    clusterMap.putIfAbsent("", "");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void putIfAbsentRuntimeError() {
    when(hazelcastMap.putIfAbsent(any(), any())).thenThrow(HazelcastException.class);
    clusterMap.putIfAbsent("", "");
  }

  @Test(expected = ClusterQuorumException.class)
  public void replaceQuorumError() {
    // Two-argument replace, which replaces a value only when the key is already mapped.
    when(hazelcastMap.replace(any(), any())).thenThrow(SplitBrainProtectionException.class);
    clusterMap.replace("", "");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void replaceRuntimeError() {
    when(hazelcastMap.replace(any(), any())).thenThrow(HazelcastException.class);
    clusterMap.replace("", "");
  }

  @Test(expected = ClusterQuorumException.class)
  public void replace2QuorumError() {
    // Three-argument replace(key, oldValue, newValue) is a separate overload, so it gets its own
    // pair of tests. It replaces only when the current value equals oldValue.
    when(hazelcastMap.replace(any(), any(), any())).thenThrow(SplitBrainProtectionException.class);
    clusterMap.replace("", "", "");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void replace2RuntimeError() {
    // Same overload as above, with a general Hazelcast failure that must come out as
    // ClusterRuntimeException.
    when(hazelcastMap.replace(any(), any(), any())).thenThrow(HazelcastException.class);
    clusterMap.replace("", "", "");
  }
}
