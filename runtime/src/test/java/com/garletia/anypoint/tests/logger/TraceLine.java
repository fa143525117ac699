package com.garletia.anypoint.tests.logger;

import org.slf4j.event.Level;

/**
 * A line logged at trace level.
 */
public class TraceLine extends LogLine {

  /**
   * A null argument array counts as no arguments.
   */
  public TraceLine(String format, Object... arguments) {
    super(Level.TRACE, format, arguments);
  }
}
