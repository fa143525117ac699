package com.garletia.anypoint.tests.logger;

import java.util.Arrays;
import java.util.Objects;

import org.hamcrest.Matcher;
import org.slf4j.event.Level;

/**
 * One logged line: its level, message format and arguments. An argument of an expected line may be a matcher,
 * which an actual argument has to match.
 */
public class LogLine {

  private final Level level;
  private final String format;
  private final Object[] arguments;

  public LogLine(Level level, String format, Object... arguments) {
    this.level = level;
    this.format = format;
    // A null array becomes empty, so equals, hashCode and toString never meet a null array.
    this.arguments = arguments == null ? new Object[0] : arguments;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LogLine)) {
      return false;
    }
    LogLine that = (LogLine) o;
    if (level != that.level || !Objects.equals(format, that.format) || arguments.length != that.arguments.length) {
      return false;
    }
    for (int i = 0; i < arguments.length; i++) {
      if (!matches(arguments[i], that.arguments[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Either side may hold the matcher, so equality holds whether the expected line is the receiver
   * or the argument of equals.
   */
  private static boolean matches(Object one, Object other) {
    if (one instanceof Matcher) {
      return ((Matcher<?>) one).matches(other);
    }
    if (other instanceof Matcher) {
      return ((Matcher<?>) other).matches(one);
    }
    return Objects.equals(one, other);
  }

  @Override
  public int hashCode() {
    // Arguments are left out of the hash because a matcher argument equals values with other
    // hashes; lines that are equal still hash alike.
    return Objects.hash(level, format, arguments.length);
  }

  @Override
  public String toString() {
    return level + " " + format + " " + Arrays.toString(arguments);
  }
}
