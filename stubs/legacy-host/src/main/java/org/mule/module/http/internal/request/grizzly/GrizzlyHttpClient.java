// Stand-in for the host HTTP module's org.mule.module.http.internal.request.grizzly.GrizzlyHttpClient: sends the
// requests with async-http-client. Each attempt takes the request builder from createRequestBuilder (which runs the
// configurer for method, headers and body) and sets the url on it, then executes it.
package org.mule.module.http.internal.request.grizzly;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ProxyServer;
import com.ning.http.client.Realm;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.api.CompletionHandler;
import org.mule.api.context.WorkManager;
import org.mule.module.http.api.requester.proxy.ProxyConfig;
import org.mule.module.http.internal.domain.request.HttpRequest;
import org.mule.module.http.internal.domain.request.HttpRequestAuthentication;
import org.mule.module.http.internal.domain.response.HttpResponse;
import org.mule.module.http.internal.request.HttpClient;
import org.mule.module.http.internal.request.HttpClientConfiguration;

public class GrizzlyHttpClient implements HttpClient {
    private final ProxyConfig proxyConfig;
    private AsyncHttpClient asyncHttpClient;

    public GrizzlyHttpClient(HttpClientConfiguration config) {
        this.proxyConfig = config.getProxyConfig();
    }

    public void start() {
        AsyncHttpClientConfig.Builder builder = new AsyncHttpClientConfig.Builder();
        if (proxyConfig != null) {
            doConfigureProxy(builder, proxyConfig);
        }
        asyncHttpClient = new AsyncHttpClient(builder.build());
    }

    protected void doConfigureProxy(AsyncHttpClientConfig.Builder builder, ProxyConfig proxyConfig) {
        builder.setProxyServer(new ProxyServer(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getUsername(), proxyConfig.getPassword()));
    }

    public void stop() {
        asyncHttpClient.close();
    }

    protected ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    protected RequestBuilder createRequestBuilder(HttpRequest request, RequestConfigurer requestConfigurer) throws IOException {
        RequestBuilder builder = new RequestBuilder();
        requestConfigurer.configure(builder);
        return builder;
    }

    private Request buildRequest(final HttpRequest request, final int responseTimeout, final boolean followRedirects, final HttpRequestAuthentication authentication) throws IOException {
        RequestBuilder builder = createRequestBuilder(request, new RequestConfigurer() {
            public void configure(RequestBuilder requestBuilder) {
                requestBuilder.setMethod(request.getMethod());
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    requestBuilder.addHeader(header.getKey(), header.getValue());
                }
                if (request.getBody() != null) {
                    requestBuilder.setBody(request.getBody());
                }
                requestBuilder.setFollowRedirects(followRedirects);
                requestBuilder.setRequestTimeout(responseTimeout);
                if (authentication != null) {
                    requestBuilder.setRealm(new Realm.RealmBuilder().setPrincipal(authentication.getUsername())
                            .setPassword(authentication.getPassword()).setUsePreemptiveAuth(true)
                            .setScheme(Realm.AuthScheme.BASIC).build());
                }
            }
        });
        builder.setUrl(request.getUri());
        return builder.build();
    }

    public HttpResponse send(HttpRequest request, int responseTimeout, boolean followRedirects, HttpRequestAuthentication authentication) throws IOException, TimeoutException {
        try {
            Response response = asyncHttpClient.executeRequest(buildRequest(request, responseTimeout, followRedirects, authentication)).get(responseTimeout, TimeUnit.MILLISECONDS);
            return new HttpResponse(response.getStatusCode(), response.getResponseBodyAsBytes());
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public void send(HttpRequest request, int responseTimeout, boolean followRedirects, HttpRequestAuthentication authentication, final CompletionHandler<HttpResponse, Exception> completionHandler, final WorkManager workManager) {
        try {
            asyncHttpClient.executeRequest(buildRequest(request, responseTimeout, followRedirects, authentication), new AsyncCompletionHandler<Response>() {
                @Override
                public Response onCompleted(final Response response) throws Exception {
                    final HttpResponse httpResponse = new HttpResponse(response.getStatusCode(), response.getResponseBodyAsBytes());
                    workManager.execute(() -> completionHandler.onCompletion(httpResponse));
                    return response;
                }

                @Override
                public void onThrowable(final Throwable t) {
                    workManager.execute(() -> completionHandler.onFailure(t instanceof Exception ? (Exception) t : new IOException(t)));
                }
            });
        } catch (IOException e) {
            completionHandler.onFailure(e);
        }
    }

    /**
     * Sets method, headers, body and the rest of a request on the builder (not its url).
     */
    public interface RequestConfigurer {
        void configure(RequestBuilder requestBuilder);
    }
}
