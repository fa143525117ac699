// Stand-in for the runtime host's HTTP service implementation: clients built on the JDK's java.net.http client.
package org.mule.runtime.http.internal;

import java.io.IOException;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public class JdkHttpService implements HttpService {

  @Override
  public String getName() {
    return "JDK HTTP service";
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return name -> new JdkHttpClient();
  }

  private static class JdkHttpClient implements HttpClient {

    private final java.net.http.HttpClient client =
        java.net.http.HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(Redirect.NORMAL).build();

    @Override
    public void start() {}

    @Override
    public void stop() {}

    /**
     * Ignores the options, which the host's client applies; timeouts and redirects are fixed here.
     */
    @Override
    public HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException {
      java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(request.getUri())
          .method(request.getMethod(), BodyPublishers.ofByteArray(request.getEntity().getBytes()));
      for (String name : request.getHeaders().keySet()) {
        request.getHeaders().getAll(name).forEach(value -> builder.header(name, value));
      }
      try {
        java.net.http.HttpResponse<byte[]> response = client.send(builder.build(), BodyHandlers.ofByteArray());
        return new HttpResponse(response.statusCode(), new ByteArrayHttpEntity(response.body()));
      } catch (java.net.http.HttpTimeoutException e) {
        throw new TimeoutException(e.getMessage());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
    }

    @Override
    public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
      try {
        return CompletableFuture.completedFuture(send(request, options));
      } catch (IOException | TimeoutException e) {
        return CompletableFuture.failedFuture(e);
      }
    }
  }
}
