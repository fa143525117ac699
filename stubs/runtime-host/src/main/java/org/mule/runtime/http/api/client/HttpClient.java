// Stand-in for the runtime host's HTTP client.
package org.mule.runtime.http.api.client;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public interface HttpClient {

  void start();

  void stop();

  HttpResponse send(HttpRequest request) throws IOException, TimeoutException;
}
