package com.garletia.mule.runtime.gw.metrics.event.status;

import java.io.Serializable;
import java.util.List;

/**
 * A deployed app and its APIs, in a status event; ordered by app name.
 */
public class AppStatus implements Serializable, Comparable<AppStatus> {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final List<ApiStatus> apis;

  public AppStatus(String name, List<ApiStatus> apis) {
    this.name = name;
    this.apis = apis;
  }

  public String getName() {
    return name;
  }

  public List<ApiStatus> getApis() {
    return apis;
  }

  @Override
  public int compareTo(AppStatus other) {
    // Case-sensitive String order, so "Zeta" sorts before "alpha". A null name throws
    // NullPointerException.
    return name.compareTo(other.name);
  }
}
