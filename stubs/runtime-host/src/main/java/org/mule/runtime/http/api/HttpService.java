// Stand-in for the runtime host's HTTP service.
package org.mule.runtime.http.api;

import org.mule.runtime.http.api.client.HttpClientFactory;

public interface HttpService {

  HttpClientFactory getClientFactory();
}
