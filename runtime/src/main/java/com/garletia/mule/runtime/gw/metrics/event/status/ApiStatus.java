package com.garletia.mule.runtime.gw.metrics.event.status;

import java.io.Serializable;
import java.util.List;

/**
 * An API of an app, in a status event: whether it is tracked, its applied policies and the
 * requests it got in the period; ordered by API id.
 */
public class ApiStatus implements Serializable, Comparable<ApiStatus> {

  private static final long serialVersionUID = 1L;

  private final long apiId;
  private final String domainName;
  private final boolean tracked;
  private final String endpointType;
  /**
   * The policy list is held by reference, not copied.
   */
  private final List<PolicyStatus> policies;
  /**
   * Requests counted for this API in the status period.
   */
  private final long requests;

  public ApiStatus(long apiId, String domainName, boolean tracked, String endpointType, List<PolicyStatus> policies,
                   long requests) {
    this.apiId = apiId;
    this.domainName = domainName;
    this.tracked = tracked;
    this.endpointType = endpointType;
    this.policies = policies;
    this.requests = requests;
  }

  public long getApiId() {
    return apiId;
  }

  public String getDomainName() {
    return domainName;
  }

  public boolean isTracked() {
    return tracked;
  }

  public String getEndpointType() {
    return endpointType;
  }

  public List<PolicyStatus> getPolicies() {
    return policies;
  }

  public long getRequests() {
    return requests;
  }

  @Override
  public int compareTo(ApiStatus other) {
    // Orders by id alone, so statuses that differ only in other fields compare as equal.
    return Long.compare(apiId, other.apiId);
  }
}
