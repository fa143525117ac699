package com.garletia.anypoint.tests.logger;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

/**
 * A logger that keeps every line logged to it, at every level, in order; a test puts it in place of a class's
 * logger and compares {@link #lines()} with the lines it expects, whose arguments may be matchers.
 */
public class MockLogger extends LegacyAbstractLogger {

  private static final long serialVersionUID = 1L;

  /**
   * Written only under the synchronized logging call; lines() hands out this live list, not a
   * copy.
   */
  private final List<LogLine> lines = new ArrayList<>();

  public MockLogger() {
    // No factory names this logger, so the inherited name field is set here.
    this.name = MockLogger.class.getName();
  }

  public List<LogLine> lines() {
    return lines;
  }

  public static Matcher<Object> aNumber() {
    return Matchers.instanceOf(Number.class);
  }

  public static Matcher<Object> instanceOf(Class<?> type) {
    return Matchers.instanceOf(type);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Matcher<Object> startsWith(String prefix) {
    // The raw cast lets a Matcher<String> sit among Object arguments; it still fails on any
    // argument that is not a String.
    return (Matcher) Matchers.startsWith(prefix);
  }

  @Override
  protected synchronized void handleNormalizedLoggingCall(Level level, Marker marker, String format, Object[] arguments,
                                                          Throwable throwable) {
    lines.add(new LogLine(level, format, arguments));
  }

  @Override
  protected String getFullyQualifiedCallerName() {
    return null;
  }

  /**
   * Every level is enabled so that no call is dropped before it reaches
   * handleNormalizedLoggingCall.
   */
  @Override
  public boolean isTraceEnabled() {
    return true;
  }

  @Override
  public boolean isDebugEnabled() {
    return true;
  }

  @Override
  public boolean isInfoEnabled() {
    return true;
  }

  @Override
  public boolean isWarnEnabled() {
    return true;
  }

  @Override
  public boolean isErrorEnabled() {
    return true;
  }
}
