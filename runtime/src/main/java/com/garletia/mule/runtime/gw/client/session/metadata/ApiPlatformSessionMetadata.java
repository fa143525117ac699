package com.garletia.mule.runtime.gw.client.session.metadata;

import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The status codes the API platform answered during one session (0 for a request that got no answer); the
 * backoff states read them to decide whether the platform is stable.
 */
public class ApiPlatformSessionMetadata implements SessionMetadata {

  private final List<Integer> statusCodes;

  public ApiPlatformSessionMetadata(int statusCode) {
    // Metadata for a session of exactly one request, e.g. new ApiPlatformSessionMetadata(503)
    // gives requests() = 1 and getCount(503) = 1.
    this(Collections.singletonList(statusCode));
  }

  public ApiPlatformSessionMetadata(List<Integer> statusCodes) {
    // Copied, so later changes to the caller's list do not change this metadata.
    this.statusCodes = new ArrayList<>(statusCodes);
  }

  @Override
  public int requests() {
    return statusCodes.size();
  }

  @Override
  public List<Integer> statusCodes() {
    // A read-only view. Callers cannot change the counts the backoff reads.
    return Collections.unmodifiableList(statusCodes);
  }

  @Override
  public int getCount(int statusCode) {
    // Counts exact matches only, e.g. codes [200, 503, 503] give getCount(503) = 2 and
    // getCount(500) = 0.
    return (int) statusCodes.stream().filter(code -> code == statusCode).count();
  }
}
