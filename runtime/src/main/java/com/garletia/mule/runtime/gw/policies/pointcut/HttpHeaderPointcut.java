/*
 * Matches a request when any value of a named HTTP header fully matches a regular expression. The
 * parameters are first replaced by their source parameters when present, then read as HTTP
 * parameters; any other type is not a match. Equality and hashing use only the header name and the
 * pattern text, ignoring the policy name. It also reports the header name as the source attribute
 * the policy needs.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;
import org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes;
import org.mule.runtime.policy.api.AttributeAwarePointcut;
import org.mule.runtime.policy.api.PolicyAwareAttributes;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pointcut based on header name and its value
 */
public class HttpHeaderPointcut implements AttributeAwarePointcut, Serializable {

  private final static Logger LOGGER = LoggerFactory.getLogger(HttpHeaderPointcut.class);

  private static final long serialVersionUID = 4882453834999985655L;

  private final String name;
  private final Pattern valuePattern;
  private final String policyName;

  public HttpHeaderPointcut(String policyName, String name, String value) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(value);
    this.name = name;
    // Compiled once here, so an invalid expression throws PatternSyntaxException from the
    // constructor.
    this.valuePattern = Pattern.compile(value);
    this.policyName = policyName;
  }

  @Override
  public boolean matches(PolicyPointcutParameters parameters) {
    parameters = (PolicyPointcutParameters) parameters.getSourceParameters().orElse(parameters);
    try {
      MultiMap<String, String> headers = ((HttpPolicyPointcutParameters) parameters).getHeaders();
      List<String> allValues = headers.getAll(name);
      // Matcher.matches needs the whole value to fit, e.g. 'app.*' matches 'application/json' but
      // 'json' does not.
      boolean matches = allValues.stream().anyMatch(v -> valuePattern.matcher(v).matches());
      if (LOGGER.isTraceEnabled()) {
        if (!matches) {
          LOGGER.trace("Request {{}, {}} does not match the following header pointcut: {} for policy {}", name,
                       allValues.isEmpty() ? "<Not Present>" : allValues, this, policyName);
        } else {
          LOGGER.trace("Request {{}, {}} matches the following header pointcut: {} for policy {}", name, allValues, this,
                       policyName);
        }
      }
      return matches;
    } catch (ClassCastException e) {
      LOGGER.trace("Invalid parameters type found. {}", e.getMessage());
      return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    HttpHeaderPointcut that = (HttpHeaderPointcut) o;

    // Patterns are compared by source text because Pattern has no value equality; policyName is
    // not part of identity.
    return name.equals(that.name) && (valuePattern.toString().equals(that.valuePattern.toString()));
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + valuePattern.toString().hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "{" + "name=" + name + ", value=" + valuePattern + '}';
  }

  @Override
  public PolicyAwareAttributes sourcePolicyAwareAttributes() {
    // Declares only the header name, not its value, as the attribute the source policy needs.
    return new SourcePolicyAwareAttributes.Builder().headers(name).build();
  }
}
