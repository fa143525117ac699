// Stand-in for the runtime host's pointcut parameters of an HTTP request: path, method and headers.
package org.mule.runtime.http.policy.api;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.policy.api.PolicyPointcutParameters;

public class HttpPolicyPointcutParameters extends PolicyPointcutParameters {

  private final String path;
  private final String method;
  private final MultiMap<String, String> headers;

  public HttpPolicyPointcutParameters(Component component, String path, String method, MultiMap<String, String> headers) {
    super(component);
    this.path = path;
    this.method = method;
    this.headers = headers;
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
