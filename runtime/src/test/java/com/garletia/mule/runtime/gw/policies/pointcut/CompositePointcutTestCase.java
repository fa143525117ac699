/*
 * Checks the boolean semantics of CompositePointcut's or and and factories, alone and nested, and
 * how a composite gathers the source attributes its children need. TRUE and FALSE are constant
 * pointcuts that never read their argument, so the truth tables are checked by passing null to
 * matches. The last test builds a mixed tree of header, resource and constant pointcuts. It checks
 * that the composite reports the union of the headers and path patterns of its leaves.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import static com.google.common.collect.Sets.newHashSet;
import static com.garletia.mule.runtime.gw.policies.pointcut.CompositePointcut.and;
import static com.garletia.mule.runtime.gw.policies.pointcut.CompositePointcut.or;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes.SourceAttribute.HEADERS;
import static org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes.SourceAttribute.REQUEST_PATH;

import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes;
import org.mule.runtime.policy.api.PolicyPointcut;

public class CompositePointcutTestCase {

  /**
   * Lambda pointcuts that ignore the parameters and always give the same answer.
   */
  private static final PolicyPointcut TRUE = policyPointcutParameters -> true;
  private static final PolicyPointcut FALSE = policyPointcutParameters -> false;

  @Test
  public void orExpression() {
    // or is true when any operand is true; only or(FALSE, FALSE) gives false.
    assertTrue(or(TRUE, TRUE).matches(null));
    assertTrue(or(TRUE, FALSE).matches(null));
    assertTrue(or(FALSE, TRUE).matches(null));
    assertFalse(or(FALSE, FALSE).matches(null));
  }

  @Test
  public void andExpression() {
    // and is true only when both operands are true.
    assertTrue(and(TRUE, TRUE).matches(null));
    assertFalse(and(TRUE, FALSE).matches(null));
    assertFalse(and(FALSE, TRUE).matches(null));
    assertFalse(and(FALSE, FALSE).matches(null));
  }

  @Test
  public void orAndExpression() {
    // or(X, and(Y, Z)) is true when X is true or both Y and Z are; for example, or(FALSE,
    // and(TRUE, TRUE)) is true through the inner and alone.
    assertTrue(or(TRUE, and(TRUE, TRUE)).matches(null));
    assertTrue(or(TRUE, and(FALSE, TRUE)).matches(null));
    assertTrue(or(TRUE, and(TRUE, FALSE)).matches(null));
    assertTrue(or(TRUE, and(FALSE, FALSE)).matches(null));
    assertTrue(or(FALSE, and(TRUE, TRUE)).matches(null));
    assertFalse(or(FALSE, and(FALSE, TRUE)).matches(null));
    assertFalse(or(FALSE, and(TRUE, FALSE)).matches(null));
    assertFalse(or(FALSE, and(FALSE, FALSE)).matches(null));
  }

  @Test
  public void andOrExpression() {
    // and(X, or(Y, Z)): a FALSE first operand forces false for all four inner combinations.
    assertTrue(and(TRUE, or(TRUE, TRUE)).matches(null));
    assertTrue(and(TRUE, or(FALSE, TRUE)).matches(null));
    assertTrue(and(TRUE, or(TRUE, FALSE)).matches(null));
    assertFalse(and(TRUE, or(FALSE, FALSE)).matches(null));
    assertFalse(and(FALSE, or(TRUE, TRUE)).matches(null));
    assertFalse(and(FALSE, or(FALSE, TRUE)).matches(null));
    assertFalse(and(FALSE, or(TRUE, FALSE)).matches(null));
    assertFalse(and(FALSE, or(FALSE, FALSE)).matches(null));
  }

  @Test
  public void sourcePolicyAwareAttributesMixedPointcuts() {
    // The two header pointcuts should add header names h1 and h2; the two resource pointcuts
    // should add their path patterns.
    PolicyPointcut pc1 = new HttpHeaderPointcut("policyId", "h1", "v1");
    PolicyPointcut pc2 = new HttpHeaderPointcut("policyId", "h2", "v2");
    PolicyPointcut pc3 = new HttpResourcePointcut("/api/.*", "GET");
    PolicyPointcut pc4 = new HttpResourcePointcut("/xapi/.*", "PUT");

    // The tree is or(pc1, and(pc2, or(pc3, and(pc4, TRUE)))); attributes come from leaves at every
    // depth, whether they sit under and or under or.
    CompositePointcut cp = CompositePointcut.or(pc1, CompositePointcut.and(pc2, CompositePointcut.or(pc3,
                                                                                                     CompositePointcut.and(pc4,
                                                                                                                           TRUE))));
    // The cast is needed to reach the header and path accessors used below.
    SourcePolicyAwareAttributes attributes = (SourcePolicyAwareAttributes) cp.sourcePolicyAwareAttributes();
    assertThat(attributes.requires(HEADERS), is(true));
    assertThat(attributes.requires(REQUEST_PATH), is(true));
    assertThat(attributes.getHeaders(), is(newHashSet("h1", "h2")));
    // One pattern per resource pointcut; the GET and PUT methods do not add patterns.
    assertThat(attributes.getRequestPathPatterns(), Matchers.hasSize(2));
    // Pattern has no value equality, so patterns are compared through toString, which returns
    // their source regex.
    Set<String> patternStrings = attributes.getRequestPathPatterns().stream().map(Pattern::toString).collect(Collectors.toSet());
    assertThat(patternStrings, is(newHashSet("/api/.*", "/xapi/.*")));
  }
}
