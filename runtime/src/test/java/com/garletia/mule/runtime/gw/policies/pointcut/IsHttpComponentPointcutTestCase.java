/*
 * Verifies that IsHttpComponentPointcut.matches accepts HTTP listener and requester components and
 * rejects other components, and checks the TRACE log lines written for each decision. Pointcut
 * parameters come from PointcutTestUtils helpers. The annotated variants carry
 * api-gateway:disablePolicies, which leaves a listener matching but makes a requester fail. A test
 * logger bound to the pointcut class captures the events that the assertions count and inspect.
 * The repeated-call test shows that one annotation message is logged only on the first call to a
 * given pointcut, while the per-call lines repeat.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut.HTTP_LISTENER_COMPONENT_IDENTIFIER;
import static com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut.HTTP_REQUEST_COMPONENT_IDENTIFIER;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.annotatedListenerPointcutParameters;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.annotatedRequesterPointcutParameters;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.listenerPointcutParameters;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.nonHttpPointcutParameters;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.requesterPointcutParameters;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static uk.org.lidalia.slf4jext.Level.TRACE;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;

public class IsHttpComponentPointcutTestCase extends AbstractMuleTestCase {

  /**
   * The chain holds only LogCleanup, which wraps each test as its outermost rule.
   */
  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  private static final String POLICY_NAME = "name";
  /**
   * The non-HTTP log assertion compares against this identifier, so nonHttpPointcutParameters must
   * build a component with the same namespace and name.
   */
  private static final ComponentIdentifier INVALID_COMPONENT_IDENTIFIER =
      ComponentIdentifier.builder().namespace("invalid").name("component").build();

  private TestLogger logger;

  @Before
  public void setUp() {
    // The logger is looked up by the pointcut's class, so it receives what IsHttpComponentPointcut
    // logs; it is fetched before each test.
    logger = TestLoggerFactory.getTestLogger(IsHttpComponentPointcut.class);
  }

  @Test
  public void httpListenerComponentIsValid() {
    IsHttpComponentPointcut pointcut = new IsHttpComponentPointcut(POLICY_NAME);
    PolicyPointcutParameters parameters = listenerPointcutParameters("");
    boolean matches = pointcut.matches(parameters);
    assertTrue(matches);
    // Exactly one event is expected on the listener path, so any added log call in the pointcut
    // for this case breaks the count.
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    // The expected event holds the unformatted message with placeholders, with the policy name and
    // the component identifier as its arguments, so the log shows which component matched.
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(TRACE,
                                                               "Request matches pointcut of policy {} since {} is a valid HTTP component.",
                                                               POLICY_NAME,
                                                               HTTP_LISTENER_COMPONENT_IDENTIFIER)));
  }

  @Test
  public void httpRequesterComponentIsValid() {
    IsHttpComponentPointcut pointcut = new IsHttpComponentPointcut(POLICY_NAME);
    PolicyPointcutParameters parameters = requesterPointcutParameters("");
    boolean matches = pointcut.matches(parameters);
    assertTrue(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(TRACE,
                                                               "Request matches pointcut of policy {} since {} is a valid HTTP component.",
                                                               POLICY_NAME,
                                                               HTTP_REQUEST_COMPONENT_IDENTIFIER)));
  }

  @Test
  public void annotatedHttpListenerComponentIsValid() {
    IsHttpComponentPointcut pointcut = new IsHttpComponentPointcut(POLICY_NAME);
    PolicyPointcutParameters parameters = annotatedListenerPointcutParameters("");
    boolean matches = pointcut.matches(parameters);
    assertTrue(matches);
    // The annotation note is logged before the match line, so the annotation is examined before
    // the HTTP-type decision. For a listener the annotation changes nothing and the result is
    // still a match.
    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(TRACE, "Annotation 'api-gateway:disablePolicies' has no effect on component {}",
                          HTTP_LISTENER_COMPONENT_IDENTIFIER)));
    assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(TRACE,
                                                               "Request matches pointcut of policy {} since {} is a valid HTTP component.",
                                                               POLICY_NAME, HTTP_LISTENER_COMPONENT_IDENTIFIER)));
  }

  @Test
  public void annotatedHttpRequesterComponentIsNotValid() {
    IsHttpComponentPointcut pointcut = new IsHttpComponentPointcut(POLICY_NAME);
    PolicyPointcutParameters parameters = annotatedRequesterPointcutParameters("");
    boolean matches = pointcut.matches(parameters);
    // The requester is an HTTP component but the annotation makes it fail; the final log line
    // still gives "not a valid HTTP component" as the reason.
    assertFalse(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(3));
    // Only substrings of the first two messages are checked, so their leading text, such as how
    // the component is named, can change without breaking the test.
    assertTrue(logger.getAllLoggingEvents().get(0).getMessage()
        .contains("is annotated with 'api-gateway:disablePolicies', no operation block policies will be applied to this element"));
    assertTrue(logger.getAllLoggingEvents().get(1).getMessage()
        .contains("does not apply for pointcut for being annotated with 'api-gateway:disablePolicies'"));
    assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(TRACE,
                                                               "Request does not match pointcut of policy {} since {} is not a valid HTTP component.",
                                                               POLICY_NAME,
                                                               HTTP_REQUEST_COMPONENT_IDENTIFIER)));
  }

  @Test
  public void multipleCallToAnnotatedHttpRequesterWarnsOnce() {
    // The same pointcut and parameters are reused for both calls, which is what lets the second
    // call show the reduced logging.
    IsHttpComponentPointcut pointcut = new IsHttpComponentPointcut(POLICY_NAME);
    PolicyPointcutParameters parameters = annotatedRequesterPointcutParameters("");
    boolean matches = pointcut.matches(parameters);
    assertFalse(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(3));
    assertTrue(logger.getAllLoggingEvents().get(0).getMessage()
        .contains("is annotated with 'api-gateway:disablePolicies', no operation block policies will be applied to this element"));
    assertTrue(logger.getAllLoggingEvents().get(1).getMessage()
        .contains("does not apply for pointcut for being annotated with 'api-gateway:disablePolicies'"));
    assertThat(logger.getAllLoggingEvents().get(2), logMatches(new LoggingEvent(TRACE,
                                                               "Request does not match pointcut of policy {} since {} is not a valid HTTP component.",
                                                               POLICY_NAME,
                                                               HTTP_REQUEST_COMPONENT_IDENTIFIER)));
    // Clearing the captured events before the second call means the following count covers only
    // that call.
    logger.clearAll();
    matches = pointcut.matches(parameters);
    assertFalse(matches);
    // Two events instead of three: the "no operation block policies" message from the first call
    // is not logged again by this pointcut, while the "does not apply" and "does not match" lines
    // appear on every call.
    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertTrue(logger.getAllLoggingEvents().get(0).getMessage()
        .contains("does not apply for pointcut for being annotated with 'api-gateway:disablePolicies'"));
    assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(TRACE,
                                                               "Request does not match pointcut of policy {} since {} is not a valid HTTP component.",
                                                               POLICY_NAME,
                                                               HTTP_REQUEST_COMPONENT_IDENTIFIER)));
  }

  @Test
  public void anotherComponentIsNotValid() {
    IsHttpComponentPointcut pointcut = new IsHttpComponentPointcut(POLICY_NAME);
    PolicyPointcutParameters parameters = nonHttpPointcutParameters("");
    boolean matches = pointcut.matches(parameters);
    assertFalse(matches);
    // A plain non-HTTP component produces only the "does not match" line, with no annotation
    // messages before it.
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(TRACE,
                                                               "Request does not match pointcut of policy {} since {} is not a valid HTTP component.",
                                                               POLICY_NAME,
                                                               INVALID_COMPONENT_IDENTIFIER)));
  }

}
