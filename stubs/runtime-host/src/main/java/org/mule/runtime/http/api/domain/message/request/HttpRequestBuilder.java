// Stand-in for the runtime host's HTTP request builder: called members only.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

public class HttpRequestBuilder {

  private URI uri;
  private String method = "GET";
  /**
   * A plain map, so header names are case-sensitive here; the host's builder keeps headers
   * case-insensitive.
   */
  private final MultiMap<String, String> headers = new MultiMap<>();
  private MultiMap<String, String> queryParams = new MultiMap<>();
  private HttpEntity entity = new ByteArrayHttpEntity(new byte[0]);

  public HttpRequestBuilder uri(String uri) {
    this.uri = URI.create(uri);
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

  public HttpRequestBuilder queryParams(MultiMap<String, String> queryParams) {
    this.queryParams = queryParams;
    return this;
  }

  public HttpRequestBuilder entity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }

  public HttpRequest build() {
    final URI requestUri = uri;
    final String requestMethod = method;
    final MultiMap<String, String> requestQueryParams = queryParams;
    final HttpEntity requestEntity = entity;
    return new HttpRequest() {

      @Override
      public URI getUri() {
        return requestUri;
      }

      @Override
      public String getMethod() {
        return requestMethod;
      }

      @Override
      public MultiMap<String, String> getHeaders() {
        return headers;
      }

      @Override
      public MultiMap<String, String> getQueryParams() {
        return requestQueryParams;
      }

      @Override
      public HttpEntity getEntity() {
        return requestEntity;
      }

      @Override
      public String toString() {
        return requestMethod + " " + requestUri;
      }
    };
  }
}
