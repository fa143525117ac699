package com.garletia.mule.http.request;

import com.garletia.mule.http.HostNameResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.mule.module.http.internal.domain.request.HttpRequest;

/**
 * Request builder for requests sent straight to the target: the addresses tried are those of the request's host.
 */
public class DirectNameResolvingRequestBuilder extends NameResolvingRequestBuilder
{

    public DirectNameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver)
    {
        super(request, hostNameResolver);
    }

    @Override
    protected List<InetAddress> getAddresses() throws UnknownHostException
    {
        // Resolves the request's own host; the proxy builder resolves its proxy host here instead.
        return getDomainNameResolver().getAddresses(getHost());
    }

    @Override
    protected List<InetAddress> getRotateAddresses() throws UnknownHostException
    {
        // Same host as getAddresses, in the rotated order the resolver gives.
        return getDomainNameResolver().getRotatedAddresses(getHost());
    }
}
