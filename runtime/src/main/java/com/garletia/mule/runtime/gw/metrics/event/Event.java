package com.garletia.mule.runtime.gw.metrics.event;

import java.io.Serializable;

/**
 * A gateway usage metrics event, stamped with when it happened; visitors tell the kinds apart.
 */
public abstract class Event implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Milliseconds since the epoch. It is 0 when the no-argument constructor is used.
   */
  private long timestamp;

  protected Event() {}

  protected Event(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Each concrete event calls the visitor overload for its own type.
   */
  public abstract <T> T accept(EventVisitor<T> visitor);
}
