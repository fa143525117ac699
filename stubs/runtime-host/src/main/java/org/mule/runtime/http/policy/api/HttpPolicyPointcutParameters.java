// Stand-in for the runtime host's pointcut parameters of an HTTP request: path, method and headers.
package org.mule.runtime.http.policy.api;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.policy.api.PolicyPointcutParameters;

public class HttpPolicyPointcutParameters extends PolicyPointcutParameters {

  private final String path;
  private final String method;
  private final MultiMap<String, String> headers;
  private final String maskedRequestPath;

  public HttpPolicyPointcutParameters(Component component, String path, String method, MultiMap<String, String> headers) {
    this(component, path, method, headers, path);
  }

  /** maskedRequestPath: the request path without the listener's base path. */
  public HttpPolicyPointcutParameters(Component component, String path, String method, MultiMap<String, String> headers,
                                      String maskedRequestPath) {
    super(component);
    this.path = path;
    this.method = method;
    this.headers = headers;
    this.maskedRequestPath = maskedRequestPath;
  }

  public String getMaskedRequestPath() {
    return maskedRequestPath;
  }

  public String getPath() {
    return path;
  }

  public String getMethod() {
    return method;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }
}
