/*
 * Tests HttpHeaderPointcut against a real case-insensitive header multimap returned by a mocked
 * HttpPolicyPointcutParameters. Header names match regardless of case. The value pattern is a
 * case-sensitive regex that must match a whole value, and one matching value among several is
 * enough. A missing header never matches, even with ".*". The last test shows the pointcut asks
 * only for headers, naming just its own header.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import static java.util.Collections.singleton;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.when;
import static org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes.SourceAttribute.HEADERS;
import static org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes.SourceAttribute.REQUEST_PATH;

import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;
import org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes;

@RunWith(MockitoJUnitRunner.class)
public class HttpHeaderPointcutTestCase {

  private static final String POLICY_NAME = "name";

  @Mock
  private HttpPolicyPointcutParameters parameters;
  /**
   * JUnit creates a new test instance per test, so each test starts with an empty header map.
   */
  private MultiMap<String, String> requestHeaders = new CaseInsensitiveMultiMap();

  @Before
  public void setUp() {
    // With no source parameters, the only headers the pointcut can see are those from getHeaders.
    when(parameters.getSourceParameters()).thenReturn(Optional.empty());
    // The mock returns this live map, so headers put after setUp are visible to matches.
    when(parameters.getHeaders()).thenReturn(requestHeaders);
  }

  @Test
  public void headerNotPresent() {
    HttpHeaderPointcut pointcut = new HttpHeaderPointcut("name", "h1", ".*");
    // An empty map and a ".*" value still give false, so a header must exist before its value is
    // tested.
    assertThat(pointcut.matches(parameters), is(false));
  }

  @Test
  public void matchOnlyValue() {
    HttpHeaderPointcut pointcut = new HttpHeaderPointcut("name", "h1", "v1");
    requestHeaders.put("h1", "v1");
    assertThat(pointcut.matches(parameters), is(true));
  }

  @Test
  public void matchOneOfMultipleValues() {
    // ".2" fully matches only "v2"; one match among v1, v2 and v3 is enough.
    HttpHeaderPointcut pointcut = new HttpHeaderPointcut("name", "h1", ".2");
    requestHeaders.put("h1", "v1");
    requestHeaders.put("h1", "v2");
    requestHeaders.put("h1", "v3");
    assertThat(pointcut.matches(parameters), is(true));
  }

  @Test
  public void differentCaseNameMatches() {
    HttpHeaderPointcut pointcut = new HttpHeaderPointcut("name", "Hd1", "v1");
    // "Hd1" and "hD1" differ only in case, and the header is still found.
    requestHeaders.put("hD1", "v1");
    assertThat(pointcut.matches(parameters), is(true));
  }

  @Test
  public void differentCaseValueDoesNotMatch() {
    HttpHeaderPointcut pointcut = new HttpHeaderPointcut("name", "h1", "V1");
    requestHeaders.put("h1", "v1");
    // The value pattern "V1" does not match "v1", so values are compared case-sensitively.
    assertThat(pointcut.matches(parameters), is(false));
  }

  @Test
  public void substringDoesNotMatch() {
    HttpHeaderPointcut pointcut = new HttpHeaderPointcut("name", "h1", "v1");
    // "v1" against "v11" gives false, so the regex must match the whole value, not a part of it.
    requestHeaders.put("h1", "v11");
    assertThat(pointcut.matches(parameters), is(false));
  }

  @Test
  public void sourcePolicyAwareAttributes() {
    HttpHeaderPointcut pointcut = new HttpHeaderPointcut("name", "h1", "v1");
    SourcePolicyAwareAttributes policyAwareAttributes = (SourcePolicyAwareAttributes) pointcut.sourcePolicyAwareAttributes();
    assertThat(policyAwareAttributes.requires(HEADERS), is(true));
    // A header pointcut does not ask for the request path.
    assertThat(policyAwareAttributes.requires(REQUEST_PATH), is(false));
    assertThat(policyAwareAttributes.getHeaders(), is(singleton("h1")));
  }

}
