package com.garletia.mule.http.request;

import com.garletia.mule.http.HostNameResolver;
import com.ning.http.client.ProxyServer;
import com.ning.http.client.RequestBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.mule.module.http.api.requester.proxy.ProxyConfig;
import org.mule.module.http.internal.domain.request.HttpRequest;

/**
 * Request builder for requests sent through a proxy: the addresses tried are those of the proxy's host, and each
 * attempt goes to the proxy at the address chosen for it.
 */
public class ProxyNameResolvingRequestBuilder extends NameResolvingRequestBuilder
{
    /**
     * Gives the proxy host to resolve, and the port and credentials used for each attempt.
     */
    private final ProxyConfig proxyConfig;

    public ProxyNameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver, ProxyConfig proxyConfig)
    {
        super(request, hostNameResolver);
        this.proxyConfig = proxyConfig;
    }

    @Override
    protected List<InetAddress> getAddresses() throws UnknownHostException
    {
        return getDomainNameResolver().getAddresses(proxyConfig.getHost());
    }

    @Override
    protected List<InetAddress> getRotateAddresses() throws UnknownHostException
    {
        return getDomainNameResolver().getRotatedAddresses(proxyConfig.getHost());
    }

    @Override
    public RequestBuilder setInetAddress(InetAddress address)
    {
        // The chosen address takes the place of the proxy's host name. Each attempt goes through a
        // proxy at that literal IP, with the configured port, username and password.
        return setProxyServer(new ProxyServer(address.getHostAddress(), proxyConfig.getPort(), proxyConfig.getUsername(), proxyConfig.getPassword()));
    }
}
