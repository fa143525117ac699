// Stand-in for the runtime host's factory of HTTP clients.
package org.mule.runtime.http.api.client;

public interface HttpClientFactory {

  HttpClient create(String name);
}
