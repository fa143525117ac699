package com.garletia.mule.runtime.gw.metrics.event.status;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The requests counted per API id over one status period.
 */
public class RequestsPerApi {

  private final Map<Long, AtomicLong> requests;

  public RequestsPerApi(Map<Long, AtomicLong> requests) {
    // The map is kept live. Counts still being added to it show up in later reads.
    this.requests = requests;
  }

  public long requestsForApi(long apiId) {
    AtomicLong count = requests.get(apiId);
    // An API with no counter reads as 0, the same as one that got no requests.
    return count == null ? 0L : count.get();
  }
}
