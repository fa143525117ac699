// Stand-in for the runtime host's HTTP client factory: called members only.
package org.mule.runtime.http.api.client;

public interface HttpClientFactory {

  HttpClient create(HttpClientConfiguration configuration);

  default HttpClient create(String name) {
    return create(new HttpClientConfiguration.Builder().setName(name).build());
  }
}
