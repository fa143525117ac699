package com.garletia.anypoint.tests.logger;

import com.github.valfirst.slf4jtest.LoggingEvent;

import java.util.List;
import java.util.Objects;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a logged event against an expected one: same level and message, and each argument equal to the expected
 * one or, where the expected argument is a matcher, matched by it.
 */
public class LogMatcher extends TypeSafeMatcher<LoggingEvent> {

  private final LoggingEvent expected;

  private LogMatcher(LoggingEvent expected) {
    this.expected = expected;
  }

  public static LogMatcher logMatches(LoggingEvent expected) {
    return new LogMatcher(expected);
  }

  @Override
  protected boolean matchesSafely(LoggingEvent actual) {
    // Level and message must agree exactly; a different argument count fails before any matcher
    // runs.
    if (actual.getLevel() != expected.getLevel() || !Objects.equals(actual.getMessage(), expected.getMessage())) {
      return false;
    }
    List<Object> actualArguments = actual.getArguments();
    List<Object> expectedArguments = expected.getArguments();
    if (actualArguments.size() != expectedArguments.size()) {
      return false;
    }
    for (int i = 0; i < expectedArguments.size(); i++) {
      Object argument = expectedArguments.get(i);
      // Only the expected side may hold a matcher, unlike LogLine, which takes one on either side.
      if (argument instanceof Matcher ? !((Matcher<?>) argument).matches(actualArguments.get(i))
          : !Objects.equals(argument, actualArguments.get(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("a log event like ").appendValue(expected);
  }
}
