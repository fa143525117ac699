// Stand-in for the HTTP service's client on the AsyncHttpClient Grizzly provider: called members only.
package org.mule.service.http.impl.service.client;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ProxyServer;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.Response;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public class GrizzlyHttpClient implements HttpClient {

  protected final HttpClientConfiguration config;
  protected final SchedulerService schedulerService;
  protected final SchedulerConfig schedulersConfig;
  protected AsyncHttpClient asyncHttpClient;

  public GrizzlyHttpClient(HttpClientConfiguration config, SchedulerService schedulerService, SchedulerConfig schedulersConfig) {
    this.config = config;
    this.schedulerService = schedulerService;
    this.schedulersConfig = schedulersConfig;
  }

  @Override
  public void start() {
    AsyncHttpClientConfig.Builder builder = new AsyncHttpClientConfig.Builder();
    doConfigureProxy(builder, config.getProxyConfig());
    asyncHttpClient = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(builder.build()));
  }

  protected void doConfigureProxy(AsyncHttpClientConfig.Builder clientConfigBuilder, ProxyConfig proxyConfig) {
    if (proxyConfig != null) {
      clientConfigBuilder.setProxyServer(new ProxyServer(proxyConfig.getHost(), proxyConfig.getPort(),
                                                         proxyConfig.getUsername(), proxyConfig.getPassword()));
    }
  }

  @Override
  public void stop() {
    asyncHttpClient.close();
  }

  protected ProxyConfig getProxyConfig() {
    return config.getProxyConfig();
  }

  /**
   * Fills a request builder with what does not change between attempts of one request.
   */
  public interface RequestConfigurer {

    void configure(RequestBuilder builder) throws IOException;
  }

  protected RequestBuilder createRequestBuilder(HttpRequest request, HttpRequestOptions options,
                                                RequestConfigurer requestConfigurer)
      throws IOException {
    RequestBuilder builder = new RequestBuilder();
    requestConfigurer.configure(builder);
    return builder;
  }

  protected Request createGrizzlyRequest(HttpRequest request, HttpRequestOptions options) throws IOException {
    RequestBuilder builder = createRequestBuilder(request, options, b -> {
      b.setMethod(request.getMethod());
      for (String name : request.getHeaders().keySet()) {
        for (String value : request.getHeaders().getAll(name)) {
          b.addHeader(name, value);
        }
      }
      for (String name : request.getQueryParams().keySet()) {
        for (String value : request.getQueryParams().getAll(name)) {
          b.addQueryParam(name, value);
        }
      }
      byte[] body = request.getEntity().getBytes();
      if (body.length > 0) {
        b.setBody(body);
      }
      b.setRequestTimeout(options.getResponseTimeout());
      b.setFollowRedirects(options.isFollowsRedirect());
    });
    // Set on every attempt: a builder may pick the address to connect to here.
    builder.setUrl(request.getUri().toString());
    return builder.build();
  }

  /**
   * Called with the request that a redirect replaced.
   */
  protected void onCompleteRedirect(HttpRequest redirectRequest) {}

  @Override
  public HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException {
    try {
      return doSendAsync(request, options).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      if (cause instanceof TimeoutException) {
        throw (TimeoutException) cause;
      }
      throw new IOException(cause);
    }
  }

  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    return doSendAsync(request, options);
  }

  private CompletableFuture<HttpResponse> doSendAsync(HttpRequest request, HttpRequestOptions options) {
    CompletableFuture<HttpResponse> future = new CompletableFuture<>();
    try {
      asyncHttpClient.executeRequest(createGrizzlyRequest(request, options), new AsyncCompletionHandler<Response>() {

        @Override
        public Response onCompleted(Response response) throws Exception {
          Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
          // Only the first value of each header is kept here, unlike the host's client, whose
          // responses carry every value of a repeated header.
          response.getHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
          future.complete(new HttpResponse(response.getStatusCode(), response.getStatusText(), headers,
                                           new ByteArrayHttpEntity(response.getResponseBodyAsBytes())));
          return response;
        }

        @Override
        public void onThrowable(Throwable t) {
          future.completeExceptionally(t);
        }
      });
    } catch (Exception e) {
      future.completeExceptionally(e);
    }
    return future;
  }
}
