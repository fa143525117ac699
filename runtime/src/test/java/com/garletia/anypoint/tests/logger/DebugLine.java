package com.garletia.anypoint.tests.logger;

import org.slf4j.event.Level;

/**
 * A line logged at debug level.
 */
public class DebugLine extends LogLine {

  /**
   * A null argument array counts as no arguments.
   */
  public DebugLine(String format, Object... arguments) {
    super(Level.DEBUG, format, arguments);
  }
}
