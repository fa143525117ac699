/*
 * Checks that a pointcut built from a policy name and an API flow name accepts parameters only
 * when the executing flow name equals the configured one. The comparison is case-sensitive, and
 * listener and requester parameters behave the same. Each test builds parameters with
 * PointcutTestUtils and calls matches once. It then checks both the boolean result and that
 * exactly one TRACE event was captured with the expected message and arguments.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.listenerPointcutParameters;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.requesterPointcutParameters;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;

import uk.org.lidalia.slf4jext.Level;

public class ApiPointcutAdapterTestCase extends AbstractMuleTestCase {

  /**
   * The hasSize(1) checks count every event captured for the logger, so events left over from
   * another test would break them; LogCleanup wraps each test as the outermost rule.
   */
  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  private static final String POLICY_NAME = "name";
  private static final String FLOW_NAME = "FlowName";
  /**
   * Differs from FLOW_NAME only in letter case, to show that flow names are compared
   * case-sensitively.
   */
  private static final String FLOW_NAME_LOWER_CASE = "flowname";
  private static final String FLOW_NAME_2 = "otherFlowName";

  private ApiPointcutAdapter pointcut;
  private TestLogger logger;

  @Before
  public void setUp() {
    // A new pointcut is built for every test, with FLOW_NAME as the API flow it must match.
    pointcut = new ApiPointcutAdapter(POLICY_NAME, FLOW_NAME);
    // The logger is looked up by the pointcut's runtime class, so only events written under that
    // class are captured here.
    logger = TestLoggerFactory.getTestLogger(pointcut.getClass());
  }

  @Test
  public void apiMatchesListenerParameters() {
    PolicyPointcutParameters parameters = listenerPointcutParameters(FLOW_NAME);
    final boolean matches = pointcut.matches(parameters);

    assertTrue(matches);
    // Exactly one event per matches call means the adapter logs each decision once.
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    // The match message takes two arguments in this order: the flow name, then the policy name.
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(Level.TRACE,
                                                                                "Executing flow matches API's flow {} for policy {}",
                                                                                FLOW_NAME, POLICY_NAME)));
  }

  @Test
  public void apiMatchesRequestParameters() {
    // Requester parameters with the same flow name also give true, so the kind of parameters does
    // not change the result.
    PolicyPointcutParameters parameters = requesterPointcutParameters(FLOW_NAME);
    final boolean matches = pointcut.matches(parameters);

    assertTrue(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));

    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(Level.TRACE,
                                                                                "Executing flow matches API's flow {} for policy {}",
                                                                                FLOW_NAME, POLICY_NAME)));
  }

  @Test
  public void differentFlowNamesDoesNotMatch() {
    PolicyPointcutParameters parameters = listenerPointcutParameters(FLOW_NAME_2);
    final boolean matches = pointcut.matches(parameters);

    assertFalse(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    // The mismatch message takes three arguments: the executing flow, then the API's flow, then
    // the policy name.
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(Level.TRACE,
                                                                                "Executing flow {} does not match API's flow {} for policy {}",
                                                                                FLOW_NAME_2, FLOW_NAME, POLICY_NAME)));
  }

  @Test
  public void differentFlowNameCasingDoesNotMatch() {
    PolicyPointcutParameters parameters = listenerPointcutParameters(FLOW_NAME_LOWER_CASE);
    final boolean matches = pointcut.matches(parameters);

    // "flowname" and "FlowName" differ only in case, yet the result is false and the mismatch
    // message is logged.
    assertFalse(matches);
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(Level.TRACE,
                                                                                "Executing flow {} does not match API's flow {} for policy {}",
                                                                                FLOW_NAME_LOWER_CASE, FLOW_NAME,
                                                                                POLICY_NAME)));
  }

}
