package com.garletia.mule.debugger.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a message being debugged: the root id of its event context and the position (location path) where it
 * stopped.
 */
public class MuleMessageInfoId implements Serializable {

  private static final long serialVersionUID = 3093357219391592741L;

  private final String rootId;
  private final Integer position;

  public MuleMessageInfoId(String rootId, Integer position) {
    this.rootId = rootId;
    this.position = position;
  }

  public String getRootId() {
    return rootId;
  }

  public Integer getPosition() {
    return position;
  }

  /**
   * Equality uses both rootId and position, either of which may be null, so the id can serve as a
   * map key.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MuleMessageInfoId that = (MuleMessageInfoId) o;
    return Objects.equals(rootId, that.rootId) && Objects.equals(position, that.position);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rootId, position);
  }

  @Override
  public String toString() {
    // Prints rootId@position, for example abc@3; a null part prints as "null".
    return rootId + "@" + position;
  }
}
