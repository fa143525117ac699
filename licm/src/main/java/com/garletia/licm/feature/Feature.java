package com.garletia.licm.feature;

import java.io.Serializable;

/**
 * An entitlement a license can grant, identified by its id; the name is for display only.
 */
public class Feature implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;

  public Feature(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the id counts: same id with different names are equal. A null id equals nothing.
    return obj instanceof Feature && id != null && id.equals(((Feature) obj).id);
  }

  @Override
  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
