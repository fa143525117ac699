/*
 * Turns gatekeeper statuses into text readiness results and merges per-API results into one. A map
 * filled in the constructor sends each listed status to a method that formats 'API <id>: Ready.'
 * or 'API <id>: Not Ready. <reason>'. The list overload returns a lone entry unchanged. Otherwise
 * the result is ready only if all entries are, and the sorted descriptions are joined under a
 * blocking header when it is not ready. The per-status methods are protected, so a subclass can
 * change their wording without touching the dispatch.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle.healthcheck;

import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.AWAITING_CONTRACTS;
import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.AWAITING_POLICIES;
import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.AWAITING_TRACKING;
import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.AWAITING_UNBLOCK;
import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.POLICIES_FAILED;
import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.READY;
import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.UNTRACKED;

import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.api.healthcheck.ReadyStatus;

public class TextReadyStatusFactory implements ReadyStatusFactory {

  private final Map<GatekeeperStatus, Function<Long, ReadyStatus>> factories = new HashMap<>();

  public TextReadyStatusFactory() {
    factories.put(AWAITING_POLICIES, this::awaitingPolicies);
    factories.put(POLICIES_FAILED, this::policiesFailed);
    factories.put(AWAITING_CONTRACTS, this::awaitingContracts);
    factories.put(AWAITING_UNBLOCK, this::awaitingUnblock);
    factories.put(AWAITING_TRACKING, this::awaitingTracking);
    factories.put(UNTRACKED, this::untracked);
    factories.put(READY, this::ready);
  }

  @Override
  public ReadyStatus readyStatus(Long apiId, GatekeeperStatus gatekeeperStatus) {
    // A status that was not put in the map, or null, makes get return null and apply throw a
    // NullPointerException.
    return factories.get(gatekeeperStatus).apply(apiId);
  }

  @Override
  public ReadyStatus missingApi(Long apiId) {
    return blockedStatus(apiId, "API was not deployed.");
  }

  @Override
  public ReadyStatus readyStatus(List<ReadyStatus> statusList) {
    // A lone result keeps its own description, without the blocking header.
    if (statusList.size() == 1) {
      return statusList.get(0);
    }
    // An empty list gives allMatch true and an empty message, so the result is ready with an empty
    // description.
    boolean readyStatus = statusList.stream().allMatch(ReadyStatus::isReady);
    // Empty descriptions are dropped, and a plain string sort orders lines by their 'API <id>'
    // prefix, so 'API 12' comes before 'API 7'.
    String message = statusList.stream()
        .map(ReadyStatus::statusDescription)
        .flatMap(description -> description.map(Stream::of).orElseGet(Stream::empty))
        .sorted()
        .collect(Collectors.joining("\n"));

    return new DefaultReadyStatus(readyStatus, appMessage(readyStatus) + message);
  }

  private String appMessage(boolean readyStatus) {
    return readyStatus ? "" : "Gatekeeper is blocking the app due to:\n";
  }

  protected ReadyStatus awaitingPolicies(final Long apiId) {
    return blockedStatus(apiId, "Waiting for policies to be applied.");
  }

  protected ReadyStatus policiesFailed(final Long apiId) {
    return blockedStatus(apiId, "Error applying policies.");
  }

  protected ReadyStatus awaitingContracts(final Long apiId) {
    return blockedStatus(apiId, "Waiting for API's client applications to be successfully retrieved.");
  }

  protected ReadyStatus awaitingUnblock(final Long apiId) {
    return blockedStatus(apiId, "Unblocking requirements met, API should be unblocked shortly.");
  }

  protected ReadyStatus awaitingTracking(final Long apiId) {
    return blockedStatus(apiId, "Awaiting for successful API tracking.");
  }

  protected ReadyStatus untracked(final Long apiId) {
    return blockedStatus(apiId, "API not found in the API Platform.");
  }

  protected ReadyStatus ready(final Long apiId) {
    return new DefaultReadyStatus(true, String.format("API %s: Ready.", apiId));
  }

  /**
   * Used by missingApi and every blocked status; e.g. id 7 with 'Error applying policies.' gives
   * 'API 7: Not Ready. Error applying policies.'
   */
  protected ReadyStatus blockedStatus(final Long apiId, final String message) {
    return new DefaultReadyStatus(false, String.format("API %s: Not Ready. %s", apiId, message));
  }

}
