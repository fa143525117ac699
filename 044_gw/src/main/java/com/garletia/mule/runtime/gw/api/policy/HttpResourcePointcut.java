package com.garletia.mule.runtime.gw.api.policy;

import java.io.Serializable;
import java.util.Objects;

/**
 * The resources a policy applies to: a path regular expression and a method regular expression.
 */
public class HttpResourcePointcut implements Serializable {

  private static final long serialVersionUID = 1L;

  private String path;
  private String method;

  public HttpResourcePointcut() {}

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

  @Override
  public boolean equals(Object o) {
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
