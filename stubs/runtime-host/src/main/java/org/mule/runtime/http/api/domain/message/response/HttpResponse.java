// Stand-in for the runtime host's HTTP response: called members only.
package org.mule.runtime.http.api.domain.message.response;

import java.util.Map;
import java.util.TreeMap;

import org.mule.runtime.http.api.domain.entity.HttpEntity;

public class HttpResponse {

  private final int statusCode;
  private final String reasonPhrase;
  private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final HttpEntity entity;

  public HttpResponse(int statusCode, HttpEntity entity) {
    this(statusCode, "", Map.of(), entity);
  }

  public HttpResponse(int statusCode, String reasonPhrase, Map<String, String> headers, HttpEntity entity) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.headers.putAll(headers);
    this.entity = entity;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public String getHeaderValue(String name) {
    return headers.get(name);
  }

  public HttpEntity getEntity() {
    return entity;
  }
}
