package com.garletia.mule.runtime.gw.api.key;

import java.io.Serializable;

/**
 * Identifies an API managed by the platform by its numeric id.
 */
public class ApiKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Long id;

  public ApiKey(Long id) {
    this.id = id;
  }

  /**
   * All three constructors box to Long, so new ApiKey(5) equals new ApiKey(5L).
   */
  public ApiKey(long id) {
    this(Long.valueOf(id));
  }

  public ApiKey(int id) {
    this(Long.valueOf(id));
  }

  public Long id() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ApiKey && id.equals(((ApiKey) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    // The bare number, for example "5".
    return id.toString();
  }
}
