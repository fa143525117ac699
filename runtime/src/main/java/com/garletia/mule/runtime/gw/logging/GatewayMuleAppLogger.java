/*
 * Decorates an SLF4J logger so that level checks and log calls run inside
 * ClassUtils.withContextClassLoader, using whatever loader LoggingClassLoaderSelector returns at
 * that moment. Instances come from GatewayMuleAppLoggerFactory, which wraps the logger
 * LoggerFactory gives for a class. The loader is looked up afresh on each call, so the selector's
 * initialise and dispose take effect on the next log statement without rebuilding loggers. Every
 * overload forwards its arguments unchanged to the same-shaped method on the delegate; no
 * formatting, filtering or buffering happens here.
 */
package com.garletia.mule.runtime.gw.logging;

import static com.garletia.mule.runtime.gw.logging.LoggingClassLoaderSelector.getLoggingClassLoader;
import static com.garletia.mule.runtime.gw.util.ClassUtils.withContextClassLoader;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Wraps an org.slf4j.Logger so that every call runs with the class loader chosen by
 * {@link LoggingClassLoaderSelector} as context class loader.
 */
public class GatewayMuleAppLogger implements Logger {

  /**
   * The wrapped logger decides levels and writes output; this class keeps no other state.
   */
  private final Logger logger;

  /**
   * Package-private so that callers obtain instances through GatewayMuleAppLoggerFactory; the
   * logger passed in is stored as given.
   */
  GatewayMuleAppLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public String getName() {
    // Returns the delegate's name directly, without switching the context class loader as the
    // other methods do.
    return logger.getName();
  }

  @Override
  public boolean isTraceEnabled() {
    // Level checks also go through the helper, so the answer comes from the delegate under the
    // same loader as the call it guards; the (boolean) cast unboxes the value the helper hands
    // back.
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isTraceEnabled());
  }

  @Override
  public void trace(String msg) {
    // getLoggingClassLoader is evaluated before the helper runs, and the lambda defers the
    // delegate call until the helper has set that loader as context class loader.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(msg));
  }

  @Override
  public void trace(String format, Object arg) {
    // The argument is passed on unformatted, so the delegate fills the first {} in format only if
    // trace is enabled.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(format, arg));
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    // Two arguments fill the first two {} placeholders in order; extra placeholders stay as
    // written.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(format, arg1, arg2));
  }

  @Override
  public void trace(String format, Object... arguments) {
    // The array is passed as the same reference, and since Object[] is more specific than Object,
    // Java picks the delegate's varargs overload rather than the single-argument one.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(format, arguments));
  }

  @Override
  public void trace(String msg, Throwable t) {
    // SLF4J logs the throwable's stack trace after the message.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(msg, t));
  }

  @Override
  public boolean isTraceEnabled(Marker marker) {
    // Marker-aware check; the delegate decides whether this marker changes the answer.
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isTraceEnabled(marker));
  }

  @Override
  public void trace(Marker marker, String msg) {
    // The marker is forwarded untouched, so marker-based filtering happens in the delegate.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(marker, msg));
  }

  @Override
  public void trace(Marker marker, String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(marker, format, arg));
  }

  @Override
  public void trace(Marker marker, String format, Object arg1, Object arg2) {
    // Same as the plain two-argument form, with the marker passed along.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(marker, format, arg1, arg2));
  }

  @Override
  public void trace(Marker marker, String format, Object... argArray) {
    // As with the unmarked varargs form, the array reaches the delegate's Object... overload.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(marker, format, argArray));
  }

  @Override
  public void trace(Marker marker, String msg, Throwable t) {
    // Marker, message and throwable keep their order so the delegate still treats the last
    // argument as the throwable.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.trace(marker, msg, t));
  }

  @Override
  public boolean isDebugEnabled() {
    // Debug methods below repeat the trace pattern: one class-loader switch per call, arguments
    // forwarded as received.
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isDebugEnabled());
  }

  @Override
  public void debug(String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(msg));
  }

  @Override
  public void debug(String format, Object arg) {
    // For example, debug("id {}", 7) reaches the delegate as the same format and argument, which
    // renders "id 7" when debug is on.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(format, arg));
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(format, arg1, arg2));
  }

  @Override
  public void debug(String format, Object... arguments) {
    // Resolves to the delegate's varargs overload for the same reason as the trace form.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(format, arguments));
  }

  @Override
  public void debug(String msg, Throwable t) {
    // The throwable overload keeps the stack trace in the debug output.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(msg, t));
  }

  @Override
  public boolean isDebugEnabled(Marker marker) {
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isDebugEnabled(marker));
  }

  @Override
  public void debug(Marker marker, String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(marker, msg));
  }

  @Override
  public void debug(Marker marker, String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(marker, format, arg));
  }

  @Override
  public void debug(Marker marker, String format, Object arg1, Object arg2) {
    // Marker plus two arguments; formatting stays deferred to the delegate.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(marker, format, arg1, arg2));
  }

  @Override
  public void debug(Marker marker, String format, Object... arguments) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(marker, format, arguments));
  }

  @Override
  public void debug(Marker marker, String msg, Throwable t) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.debug(marker, msg, t));
  }

  @Override
  public boolean isInfoEnabled() {
    // Info methods follow the same pattern, so turning the info level on or off is decided by the
    // delegate's configuration.
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isInfoEnabled());
  }

  @Override
  public void info(String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(msg));
  }

  @Override
  public void info(String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(format, arg));
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(format, arg1, arg2));
  }

  @Override
  public void info(String format, Object... arguments) {
    // The argument array is not copied; the delegate sees the caller's array.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(format, arguments));
  }

  @Override
  public void info(String msg, Throwable t) {
    // SLF4J prints the throwable's stack trace at info level after the message.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(msg, t));
  }

  @Override
  public boolean isInfoEnabled(Marker marker) {
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isInfoEnabled(marker));
  }

  @Override
  public void info(Marker marker, String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(marker, msg));
  }

  @Override
  public void info(Marker marker, String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(marker, format, arg));
  }

  @Override
  public void info(Marker marker, String format, Object arg1, Object arg2) {
    // Marker plus two arguments, forwarded in order.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(marker, format, arg1, arg2));
  }

  @Override
  public void info(Marker marker, String format, Object... arguments) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(marker, format, arguments));
  }

  @Override
  public void info(Marker marker, String msg, Throwable t) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.info(marker, msg, t));
  }

  @Override
  public boolean isWarnEnabled() {
    // Warn methods follow the same pattern as the other levels.
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isWarnEnabled());
  }

  @Override
  public void warn(String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(msg));
  }

  @Override
  public void warn(String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(format, arg));
  }

  /**
   * Declared before the two-argument form here; declaration order has no effect on which overload
   * a call selects.
   */
  @Override
  public void warn(String format, Object... arguments) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(format, arguments));
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(format, arg1, arg2));
  }

  @Override
  public void warn(String msg, Throwable t) {
    // Forwards the throwable so its stack trace is logged with the warning.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(msg, t));
  }

  @Override
  public boolean isWarnEnabled(Marker marker) {
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isWarnEnabled(marker));
  }

  @Override
  public void warn(Marker marker, String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(marker, msg));
  }

  @Override
  public void warn(Marker marker, String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(marker, format, arg));
  }

  @Override
  public void warn(Marker marker, String format, Object arg1, Object arg2) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(marker, format, arg1, arg2));
  }

  @Override
  public void warn(Marker marker, String format, Object... arguments) {
    // The varargs array goes to the delegate's marker varargs overload.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(marker, format, arguments));
  }

  @Override
  public void warn(Marker marker, String msg, Throwable t) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.warn(marker, msg, t));
  }

  @Override
  public boolean isErrorEnabled() {
    // Error methods are the last level and use the same switch-and-forward pattern.
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isErrorEnabled());
  }

  @Override
  public void error(String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(msg));
  }

  @Override
  public void error(String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(format, arg));
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(format, arg1, arg2));
  }

  @Override
  public void error(String format, Object... arguments) {
    // The array reaches the delegate's varargs overload, as with the lower levels.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(format, arguments));
  }

  @Override
  public void error(String msg, Throwable t) {
    // The most common error form: a message and the exception whose stack trace follows it.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(msg, t));
  }

  @Override
  public boolean isErrorEnabled(Marker marker) {
    return (boolean) withContextClassLoader(getLoggingClassLoader(),
                                            () -> logger.isErrorEnabled(marker));
  }

  @Override
  public void error(Marker marker, String msg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(marker, msg));
  }

  @Override
  public void error(Marker marker, String format, Object arg) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(marker, format, arg));
  }

  @Override
  public void error(Marker marker, String format, Object arg1, Object arg2) {
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(marker, format, arg1, arg2));
  }

  @Override
  public void error(Marker marker, String format, Object... arguments) {
    // Marker with varargs, forwarded to the matching delegate overload.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(marker, format, arguments));
  }

  @Override
  public void error(Marker marker, String msg, Throwable t) {
    // The throwable goes last so the delegate logs its stack trace along with the marker and
    // message.
    withContextClassLoader(getLoggingClassLoader(),
                           () -> logger.error(marker, msg, t));
  }
}
