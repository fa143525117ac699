/*
 * Creates the name-resolving Grizzly client; every client it makes shares one static resolver, so
 * address rotation for a host name is common to all of them.
 */
package com.garletia.mule.http.request.grizzly;

import com.garletia.mule.http.HostNameResolver;

import org.mule.module.http.internal.request.HttpClient;
import org.mule.module.http.internal.request.HttpClientConfiguration;
import org.mule.module.http.internal.request.HttpClientFactory;

public class EEGrizzlyHttpClientFactory implements HttpClientFactory
{
    public static HostNameResolver hostNameResolver = new HostNameResolver();

    @Override
    public HttpClient create(HttpClientConfiguration configuration)
    {
        return new EEGrizzlyHttpClient(configuration, hostNameResolver);
    }


}
