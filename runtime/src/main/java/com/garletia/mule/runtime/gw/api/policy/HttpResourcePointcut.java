package com.garletia.mule.runtime.gw.api.policy;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;
import org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes;
import org.mule.runtime.policy.api.AttributeAwarePointcut;
import org.mule.runtime.policy.api.PolicyAwareAttributes;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resources a policy applies to: a path regular expression and a method regular expression, both matched against the
 * whole value, ignoring case.
 */
public class HttpResourcePointcut implements AttributeAwarePointcut, Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpResourcePointcut.class);

  public static final ComponentIdentifier HTTP_LISTENER_COMPONENT_IDENTIFIER =
      ComponentIdentifier.builder().namespace("http").name("listener").build();
  public static final ComponentIdentifier HTTP_REQUEST_COMPONENT_IDENTIFIER =
      ComponentIdentifier.builder().namespace("http").name("request").build();

  private final String path;
  private final String method;
  /**
   * Not serialized; rebuilt from path and method on first use after deserialization.
   */
  private transient Pattern pathPattern;
  private transient Pattern methodPattern;

  public HttpResourcePointcut(String path, String method) {
    this.path = path;
    this.method = method;
  }

  public String getPath() {
    return path;
  }

  public String getMethod() {
    return method;
  }

  /**
   * Parameters of a request that is not HTTP match no resource.
   */
  @Override
  public boolean matches(PolicyPointcutParameters parameters) {
    HttpPolicyPointcutParameters httpParameters;
    try {
      // A failed cast is logged at warn and answers false instead of throwing.
      httpParameters = (HttpPolicyPointcutParameters) parameters;
    } catch (ClassCastException e) {
      LOGGER.warn("Invalid parameters type found. {}", e.getMessage());
      return false;
    }
    String requestPath = requestPath(httpParameters);
    boolean matches = pathPattern().matcher(requestPath).matches()
        && methodPattern().matcher(httpParameters.getMethod()).matches();
    if (matches) {
      LOGGER.trace("Request {{}, {}} matches the following resource pointcut: {}", requestPath, httpParameters.getMethod(), this);
    } else {
      LOGGER.trace("Request {{}, {}} does not match the following resource pointcut: {}", requestPath,
                   httpParameters.getMethod(), this);
    }
    return matches;
  }

  /**
   * Declares the request path this pointcut reads, as its path expression.
   */
  @Override
  public PolicyAwareAttributes sourcePolicyAwareAttributes() {
    // Compiles the path expression here, even before any request was matched.
    return new SourcePolicyAwareAttributes.Builder().requestPathPatterns(pathPattern()).build();
  }

  /**
   * The path matched against this pointcut's path expression.
   */
  protected String requestPath(HttpPolicyPointcutParameters parameters) {
    // Subclasses can override this to match another form of the request path.
    return parameters.getPath();
  }

  private Pattern pathPattern() {
    if (pathPattern == null) {
      // CASE_INSENSITIVE makes "/API/x" and "/api/x" match alike.
      pathPattern = Pattern.compile(path, Pattern.CASE_INSENSITIVE);
    }
    return pathPattern;
  }

  private Pattern methodPattern() {
    if (methodPattern == null) {
      methodPattern = Pattern.compile(method, Pattern.CASE_INSENSITIVE);
    }
    return methodPattern;
  }

  @Override
  public boolean equals(Object o) {
    // Compares the source expressions only; the compiled patterns are derived and left out.
    return o instanceof HttpResourcePointcut && Objects.equals(path, ((HttpResourcePointcut) o).path)
        && Objects.equals(method, ((HttpResourcePointcut) o).method);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, method);
  }

  @Override
  public String toString() {
    return "HttpResourcePointcut{path=" + path + ", method=" + method + "}";
  }
}
