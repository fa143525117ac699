// Stand-in for the runtime host's HTTP request and its builder.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

public final class HttpRequest {

  private final URI uri;
  private final String method;
  private final Map<String, String> headers;
  private final HttpEntity entity;

  private HttpRequest(URI uri, String method, Map<String, String> headers, HttpEntity entity) {
    this.uri = uri;
    this.method = method;
    this.headers = headers;
    this.entity = entity;
  }

  public static HttpRequestBuilder builder() {
    return new HttpRequestBuilder();
  }

  public URI getUri() {
    return uri;
  }

  public String getMethod() {
    return method;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public HttpEntity getEntity() {
    return entity;
  }

  public static final class HttpRequestBuilder {

    private String uri;
    private String method = "GET";
    private final Map<String, String> headers = new LinkedHashMap<>();
    private HttpEntity entity = new ByteArrayHttpEntity(new byte[0]);

    public HttpRequestBuilder uri(String uri) {
      this.uri = uri;
      return this;
    }

    public HttpRequestBuilder method(HttpConstants.Method method) {
      this.method = method.name();
      return this;
    }

    public HttpRequestBuilder addHeader(String name, String value) {
      headers.put(name, value);
      return this;
    }

    public HttpRequestBuilder entity(HttpEntity entity) {
      this.entity = entity;
      return this;
    }

    public HttpRequest build() {
      return new HttpRequest(URI.create(uri), method, headers, entity);
    }
  }
}
