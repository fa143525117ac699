/*
 * Checks HttpResourcePointcut, which matches a path regex and a method regex against listener or
 * requester parameters. Matching ignores case and must cover the whole path. Parameters that are
 * not HTTP parameters give false. Each test makes one matches call and expects exactly one
 * captured event. For HTTP parameters that event is a TRACE message whose arguments are the
 * request's path, its method and the pointcut itself. For other parameters it is a message that
 * wraps the cast failure.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import static com.github.valfirst.slf4jtest.TestLoggerFactory.getTestLogger;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.core.StringRegularExpression.matchesRegex;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.google.common.collect.ImmutableMap;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.mule.tck.junit4.rule.LogCleanup;

import uk.org.lidalia.slf4jext.Level;

public class HttpResourcePointcutTestCase {

  /**
   * The single-event assertions need a log without events from earlier tests; LogCleanup wraps
   * each test as the outermost rule.
   */
  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());
  private TestLogger logger;

  @Before
  public void setUp() {
    // Events are captured for the HttpResourcePointcut class, which is the logger the pointcut
    // writes to.
    logger = getTestLogger(HttpResourcePointcut.class);
  }

  @Test
  public void resourceMatchesListenerParameters() {
    HttpResourcePointcut pointcut = new HttpResourcePointcut("/path", "Get");
    // PointcutTestUtils builds listener-side parameters carrying path "/path" and method "Get".
    PolicyPointcutParameters parameters = PointcutTestUtils.listenerPointcutParameters("", "/path", "Get", ImmutableMap.of());
    final boolean matches = pointcut.matches(parameters);

    assertTrue(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    // The arguments are the request path and method, not the patterns, followed by the pointcut
    // instance itself.
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(Level.TRACE, "Request {{}, {}} matches the following resource pointcut: {}", "/path",
                                           "Get", pointcut)));
  }

  @Test
  public void resourceMatchesRequestParameters() {
    HttpResourcePointcut pointcut = new HttpResourcePointcut("/path", "Get");
    // Requester parameters with the same path and method give the same match and the same message.
    PolicyPointcutParameters parameters = PointcutTestUtils.requesterPointcutParameters("", "/path", "Get", ImmutableMap.of());
    final boolean matches = pointcut.matches(parameters);

    assertTrue(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(Level.TRACE, "Request {{}, {}} matches the following resource pointcut: {}", "/path",
                                           "Get", pointcut)));
  }

  @Test
  public void resourceDifferentCasingMatches() {
    // The patterns "/PATH" and "GET" match the request "/path" "Get", so both comparisons ignore
    // case.
    HttpResourcePointcut pointcut = new HttpResourcePointcut("/PATH", "GET");
    PolicyPointcutParameters parameters = PointcutTestUtils.listenerPointcutParameters("", "/path", "Get", ImmutableMap.of());
    final boolean matches = pointcut.matches(parameters);

    assertTrue(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(Level.TRACE, "Request {{}, {}} matches the following resource pointcut: {}", "/path",
                                           "Get", pointcut)));
  }

  @Test
  public void regexPatternsMatches() {
    // ".*" for both path and method accepts any request.
    HttpResourcePointcut pointcut = new HttpResourcePointcut(".*", ".*");
    PolicyPointcutParameters parameters = PointcutTestUtils.listenerPointcutParameters("", "/path", "Get", ImmutableMap.of());
    final boolean matches = pointcut.matches(parameters);

    assertTrue(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(Level.TRACE, "Request {{}, {}} matches the following resource pointcut: {}", "/path",
                                           "Get", pointcut)));
  }

  @Test
  public void pathMismatches() {
    HttpResourcePointcut pointcut = new HttpResourcePointcut("/path", ".*");
    // The method pattern ".*" accepts POST, so the false result comes from the path alone: "/path"
    // does not match "/pathh", so the whole path must match.
    PolicyPointcutParameters parameters = PointcutTestUtils.listenerPointcutParameters("", "/pathh", "POST", ImmutableMap.of());
    final boolean matches = pointcut.matches(parameters);

    assertFalse(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(Level.TRACE, "Request {{}, {}} does not match the following resource pointcut: {}",
                                           "/pathh", "POST", pointcut)));
  }

  @Test
  public void methodMismatches() {
    // The path pattern accepts anything, so the failure comes only from the method: GET does not
    // match POST.
    HttpResourcePointcut pointcut = new HttpResourcePointcut(".*", "GET");
    PolicyPointcutParameters parameters = PointcutTestUtils.listenerPointcutParameters("", "/path", "POST", ImmutableMap.of());
    final boolean matches = pointcut.matches(parameters);

    assertFalse(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(Level.TRACE, "Request {{}, {}} does not match the following resource pointcut: {}",
                                           "/path", "POST", pointcut)));
  }

  @Test
  public void invalidParametersType() {
    HttpResourcePointcut pointcut = new HttpResourcePointcut(".*", "GET");
    // Parameters that are not the HTTP kind, to test the path that handles a failed cast.
    PolicyPointcutParameters parameters = PointcutTestUtils.nonHttpPointcutParameters("");
    final boolean matches = pointcut.matches(parameters);

    // The pointcut returns false instead of letting the cast failure escape.
    assertFalse(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    // Only the message text is checked here; the level is not asserted.
    assertThat(logger.getAllLoggingEvents().get(0).getMessage(), is("Invalid parameters type found. {}"));
    // The optional " class" lets the regex accept both wordings of the JVM's cast-failure message.
    assertThat(logger.getAllLoggingEvents().get(0).getArguments().get(0).toString(),
               matchesRegex(".*org\\.mule\\.runtime\\.policy\\.api\\.PolicyPointcutParameters cannot be cast to( class)? org\\.mule\\.runtime\\.http\\.policy\\.api\\.HttpPolicyPointcutParameters.*"));
  }
}
