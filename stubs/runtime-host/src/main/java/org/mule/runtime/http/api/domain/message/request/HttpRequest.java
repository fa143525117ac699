// Stand-in for the runtime host's HTTP request: called members only.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

public interface HttpRequest {

  static HttpRequestBuilder builder() {
    return new HttpRequestBuilder();
  }

  URI getUri();

  String getMethod();

  MultiMap<String, String> getHeaders();

  MultiMap<String, String> getQueryParams();

  HttpEntity getEntity();
}
