package com.garletia.mule.runtime.gw.client.session.metadata;

import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.Collections;
import java.util.List;

/**
 * What one call to the API platform answered, for the backoff to judge: one request with its
 * status code.
 */
public class ApiPlatformSessionMetadata implements SessionMetadata {

  private final int statusCode;

  public ApiPlatformSessionMetadata(int statusCode) {
    this.statusCode = statusCode;
  }

  @Override
  public int requests() {
    return 1;
  }

  @Override
  public List<Integer> statusCodes() {
    return Collections.singletonList(statusCode);
  }

  @Override
  public int getCount(int statusCode) {
    return this.statusCode == statusCode ? 1 : 0;
  }
}
