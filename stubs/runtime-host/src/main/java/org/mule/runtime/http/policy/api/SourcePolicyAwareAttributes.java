// Stand-in for the runtime host's request attributes (headers, request path) an HTTP source hands to pointcuts.
package org.mule.runtime.http.policy.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.mule.runtime.policy.api.PolicyAwareAttributes;

public class SourcePolicyAwareAttributes implements PolicyAwareAttributes {

  public enum SourceAttribute {
    HEADERS, REQUEST_PATH
  }

  private final Set<String> headers;
  private final Set<Pattern> requestPathPatterns;

  private SourcePolicyAwareAttributes(Set<String> headers, Set<Pattern> requestPathPatterns) {
    this.headers = headers;
    this.requestPathPatterns = requestPathPatterns;
  }

  public static SourcePolicyAwareAttributes noAttributes() {
    return new SourcePolicyAwareAttributes(new HashSet<>(), new HashSet<>());
  }

  @Override
  public boolean requires(Enum<?> attribute) {
    return attribute == SourceAttribute.HEADERS ? !headers.isEmpty()
        : attribute == SourceAttribute.REQUEST_PATH && !requestPathPatterns.isEmpty();
  }

  @Override
  public Set<String> getHeaders() {
    return headers;
  }

  @Override
  public Set<Pattern> getRequestPathPatterns() {
    return requestPathPatterns;
  }

  @Override
  public PolicyAwareAttributes merge(PolicyAwareAttributes other) {
    Set<String> mergedHeaders = new HashSet<>(headers);
    mergedHeaders.addAll(other.getHeaders());
    Set<Pattern> mergedPatterns = new HashSet<>(requestPathPatterns);
    mergedPatterns.addAll(other.getRequestPathPatterns());
    return new SourcePolicyAwareAttributes(mergedHeaders, mergedPatterns);
  }

  public static class Builder {

    private final Set<String> headers = new HashSet<>();
    private final Set<Pattern> requestPathPatterns = new HashSet<>();

    public Builder headers(String... names) {
      headers.addAll(Arrays.asList(names));
      return this;
    }

    public Builder requestPathPatterns(Pattern... patterns) {
      requestPathPatterns.addAll(Arrays.asList(patterns));
      return this;
    }

    public SourcePolicyAwareAttributes build() {
      return new SourcePolicyAwareAttributes(headers, requestPathPatterns);
    }
  }
}
