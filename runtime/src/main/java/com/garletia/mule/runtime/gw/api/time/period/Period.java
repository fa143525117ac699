package com.garletia.mule.runtime.gw.api.time.period;

import java.io.Serializable;

/**
 * A span of time, kept in milliseconds.
 */
public class Period implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long millis;

  private Period(long millis) {
    this.millis = millis;
  }

  public static Period millis(long millis) {
    return new Period(millis);
  }

  public static Period seconds(long seconds) {
    // Whole seconds to millis: seconds(3) holds 3000.
    return new Period(seconds * 1000L);
  }

  public long inMillis() {
    return millis;
  }

  public long inSeconds() {
    // Truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1.
    return millis / 1000L;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Period && millis == ((Period) o).millis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(millis);
  }

  @Override
  public String toString() {
    // For example "1500ms".
    return millis + "ms";
  }
}
