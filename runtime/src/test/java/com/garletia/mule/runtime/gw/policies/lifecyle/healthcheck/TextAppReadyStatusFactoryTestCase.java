/*
 * Tests TextReadyStatusFactory, which turns each API's gatekeeper status into a ReadyStatus and
 * merges a list of them into one application-level status with a text description. The expected
 * results show that the merged status is ready only when every entry is ready, and that an empty
 * list counts as ready with an empty description. Lines are written one per API, sorted by API id
 * whatever the input order, and joined with newlines. The "Gatekeeper is blocking the app due to:"
 * header appears in the not-ready cases with two APIs, but not for a single not-ready API.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle.healthcheck;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus;

import org.junit.Test;
import org.mule.runtime.api.healthcheck.ReadyStatus;

public class TextAppReadyStatusFactoryTestCase {

  /**
   * A single factory builds both the per-API statuses below and the merged statuses checked by
   * each test.
   */
  private final ReadyStatusFactory appFactory = new TextReadyStatusFactory();
  /**
   * READY entries render as "API <id>: Ready."
   */
  private final ReadyStatus readyApi1 = appFactory.readyStatus(1L, GatekeeperStatus.READY);
  private final ReadyStatus readyApi2 = appFactory.readyStatus(2L, GatekeeperStatus.READY);
  /**
   * UNTRACKED entries render as "API <id>: Not Ready. API not found in the API Platform."
   */
  private final ReadyStatus untrackedApi1 = appFactory.readyStatus(1L, GatekeeperStatus.UNTRACKED);
  private final ReadyStatus untrackedApi2 = appFactory.readyStatus(2L, GatekeeperStatus.UNTRACKED);

  @Test
  public void oneApiReadyAndOneNot() {
    // One untracked API makes the whole application not ready, even though the other API is ready.
    final ReadyStatus readyStatus = appFactory.readyStatus(asList(readyApi1, untrackedApi2));
    assertThat(readyStatus.isReady(), is(false));
    assertThat(readyStatus.statusDescription().isPresent(), is(true));
    assertThat(readyStatus.statusDescription().get(), is("Gatekeeper is blocking the app due to:\nAPI 1: Ready.\nAPI 2: Not Ready. API not found in the API Platform."));
  }

  @Test
  public void orderedStatus() {
    // The same entries as the previous test in reverse order give identical text, so the factory
    // sorts by id: API 1 comes first although API 2 is listed first.
    final ReadyStatus readyStatus = appFactory.readyStatus(asList(untrackedApi2, readyApi1));
    assertThat(readyStatus.isReady(), is(false));
    assertThat(readyStatus.statusDescription().isPresent(), is(true));
    assertThat(readyStatus.statusDescription().get(), is("Gatekeeper is blocking the app due to:\nAPI 1: Ready.\nAPI 2: Not Ready. API not found in the API Platform."));
  }

  @Test
  public void twoApisReady() {
    final ReadyStatus readyStatus = appFactory.readyStatus(asList(readyApi1, readyApi2));
    // With every API ready there is no header; the description is still present and lists each
    // API.
    assertThat(readyStatus.isReady(), is(true));
    assertThat(readyStatus.statusDescription().isPresent(), is(true));
    assertThat(readyStatus.statusDescription().get(), is("API 1: Ready.\nAPI 2: Ready."));
  }

  @Test
  public void twoApisBlocked() {
    final ReadyStatus readyStatus = appFactory.readyStatus(asList(untrackedApi1, untrackedApi2));
    assertThat(readyStatus.isReady(), is(false));
    assertThat(readyStatus.statusDescription().isPresent(), is(true));
    assertThat(readyStatus.statusDescription().get(), is("Gatekeeper is blocking the app due to:\nAPI 1: Not Ready. API not found in the API Platform.\nAPI 2: Not Ready. API not found in the API Platform."));
  }

  @Test
  public void singleApiNotReady() {
    // A single not-ready API yields its own line with no header, unlike the two-API cases.
    final ReadyStatus readyStatus = appFactory.readyStatus(singletonList(untrackedApi1));
    assertThat(readyStatus.isReady(), is(false));
    assertThat(readyStatus.statusDescription().isPresent(), is(true));
    assertThat(readyStatus.statusDescription().get(), is("API 1: Not Ready. API not found in the API Platform."));
  }

  @Test
  public void singleApiReady() {
    final ReadyStatus readyStatus = appFactory.readyStatus(singletonList(readyApi1));
    assertThat(readyStatus.isReady(), is(true));
    assertThat(readyStatus.statusDescription().isPresent(), is(true));
    assertThat(readyStatus.statusDescription().get(), is("API 1: Ready."));
  }

  @Test
  public void emptyStatusList() {
    // With no entries, the application counts as ready, and the description is the empty string
    // rather than absent.
    final ReadyStatus readyStatus = appFactory.readyStatus(emptyList());
    assertThat(readyStatus.isReady(), is(true));
    assertThat(readyStatus.statusDescription().isPresent(), is(true));
    assertThat(readyStatus.statusDescription().get(), is(""));
  }

}
