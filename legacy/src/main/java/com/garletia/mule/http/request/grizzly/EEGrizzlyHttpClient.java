/*
 * Grizzly-based HTTP client that, on socket failures, resends a request to further resolved
 * addresses of the target host. One name-resolving request builder is cached per HttpRequest,
 * direct or proxy depending on the proxy configuration, so its address iterator survives across
 * resends. Both the blocking and the callback send paths resend while that builder reports more
 * addresses, and they drop the cached builder once the request ends. Only SocketException leads to
 * a retry; other failures pass straight through.
 */
package com.garletia.mule.http.request.grizzly;

import com.garletia.mule.http.HostNameResolver;
import com.garletia.mule.http.request.DirectNameResolvingRequestBuilder;
import com.garletia.mule.http.request.NameResolvingRequestBuilder;
import com.garletia.mule.http.request.ProxyNameResolvingRequestBuilder;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.RequestBuilder;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.mule.api.CompletionHandler;
import org.mule.api.context.WorkManager;
import org.mule.module.http.api.requester.proxy.ProxyConfig;
import org.mule.module.http.internal.domain.request.HttpRequest;
import org.mule.module.http.internal.domain.request.HttpRequestAuthentication;
import org.mule.module.http.internal.domain.response.HttpResponse;
import org.mule.module.http.internal.request.HttpClientConfiguration;
import org.mule.module.http.internal.request.grizzly.GrizzlyHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EEGrizzlyHttpClient extends GrizzlyHttpClient
{

    private static final Logger logger = LoggerFactory.getLogger(EEGrizzlyHttpClient.class);
    private final HostNameResolver hostNameResolver;
    /**
     * Holds the builder of each request in flight; entries are removed when the request ends, so a
     * later send of the same request object starts with fresh resolution.
     */
    private Map<HttpRequest, NameResolvingRequestBuilder> requestBuilders = new ConcurrentHashMap<HttpRequest, NameResolvingRequestBuilder>();

    public EEGrizzlyHttpClient(HttpClientConfiguration config, HostNameResolver hostNameResolver)
    {
        super(config);
        this.hostNameResolver = hostNameResolver;
    }

    // Proxy handling is done by the request builders instead of the client configuration
    protected void doConfigureProxy(AsyncHttpClientConfig.Builder builder, ProxyConfig proxyConfig)
    {

    }

    protected RequestBuilder createRequestBuilder(HttpRequest request, GrizzlyHttpClient.RequestConfigurer requestConfigurer) throws IOException
    {
        // Only the first call for a request builds and configures a builder; retries get the same
        // instance, which keeps its iterator position.
        if (!requestBuilders.containsKey(request))
        {
            NameResolvingRequestBuilder requestBuilder = doCreateRequestBuilder(request);
            requestConfigurer.configure(requestBuilder);

            requestBuilders.put(request, requestBuilder);
        }
        return requestBuilders.get(request);
    }

    private NameResolvingRequestBuilder doCreateRequestBuilder(HttpRequest request)
    {
        // A direct builder is chosen when no proxy is configured, otherwise a proxy builder with
        // the current proxy configuration.
        if (getProxyConfig() == null)
        {
            return new DirectNameResolvingRequestBuilder(request, hostNameResolver);
        }
        else
        {
            return new ProxyNameResolvingRequestBuilder(request, hostNameResolver, getProxyConfig());
        }
    }

    @Override
    public HttpResponse send(HttpRequest request, int responseTimeout, boolean followRedirects, HttpRequestAuthentication authentication) throws IOException, TimeoutException
    {
        try
        {
            return super.send(request, responseTimeout, followRedirects, authentication);
        }
        catch (SocketException e)
        {
            // Kept so the most recent socket failure can be rethrown once no address is left to
            // try.
            SocketException lastRetriableException = e;
            // Each pass resends through the cached builder; the loop ends when its iterator
            // reports no more addresses. For example, if every address of a host refuses
            // connections, retries continue until hasNextResolvedAddresses returns false and the
            // last SocketException is thrown.
            while (hasMoreAddressesToRetry(request))
            {
                try
                {
                    logAddressRetrying(request, e);
                    return super.send(request, responseTimeout, followRedirects, authentication);
                }
                catch (SocketException se)
                {
                    lastRetriableException = se;
                }
            }

            logAddressesDepleted(request);
            throw lastRetriableException;
        }
        finally
        {
            // Runs after success, after retries are exhausted and on any other exception, so the
            // map keeps no builder for a finished request.
            requestBuilders.remove(request);
        }
    }

    @Override
    public void send(final HttpRequest request, final int responseTimeout, final boolean followRedirects, final HttpRequestAuthentication authentication, final CompletionHandler<HttpResponse, Exception> completionHandler, final WorkManager workManager)
    {
        // Wraps the caller's handler so socket failures can be retried first; the caller's handler
        // is called only once the request has finally succeeded or failed.
        CompletionHandler<HttpResponse, Exception> retryingCompletionHandler = new CompletionHandler<HttpResponse, Exception>()
        {
            @Override
            public void onCompletion(HttpResponse result)
            {
                requestBuilders.remove(request);
                completionHandler.onCompletion(result);
            }

            @Override
            public void onFailure(Exception e)
            {
                if (e instanceof SocketException)
                {
                    if (hasMoreAddressesToRetry(request))
                    {
                        logAddressRetrying(request, e);
                        // Passes this wrapper again, so a failure of the retry comes back here and
                        // may retry again until the addresses run out.
                        EEGrizzlyHttpClient.super.send(request, responseTimeout, followRedirects, authentication, this, workManager);
                    }
                    else
                    {
                        logAddressesDepleted(request);
                        // Every terminal path removes the builder before handing the result to the
                        // caller's handler.
                        requestBuilders.remove(request);
                        completionHandler.onFailure(e);
                    }
                }
                else
                {
                    requestBuilders.remove(request);
                    completionHandler.onFailure(e);
                }
            }
        };
        super.send(request, responseTimeout, followRedirects, authentication, retryingCompletionHandler, workManager);
    }

    protected void logAddressRetrying(HttpRequest request, Exception e)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Retrying request to '{}' because of {} ({})", request.getUri(), e.getClass().getName(), e.getMessage());
        }
    }

    protected void logAddressesDepleted(HttpRequest request)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Available addresses depleted for request to '{}'. Throwing Exception...", request.getUri());
        }
    }

    protected boolean hasMoreAddressesToRetry(HttpRequest request)
    {
        // Relies on a builder stored for this request by createRequestBuilder; that builder's
        // hasNextResolvedAddresses decides whether another attempt is made.
        return requestBuilders.get(request).hasNextResolvedAddresses();
    }

}
