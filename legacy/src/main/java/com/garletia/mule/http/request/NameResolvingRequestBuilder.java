/*
 * Extends the async HTTP client's request builder so each setUrl call pins the request to the next
 * resolved address of the URI's host, while subclasses decide how addresses are fetched through
 * getAddresses and getRotateAddresses. The address list is fetched lazily, once per builder, and
 * walked by an iterator that persists across calls. A caller can therefore check
 * hasNextResolvedAddresses and resend until the list is exhausted. Hosts named in the
 * mule.http.disableRoundRobin system property use the non-rotating list.
 */
package com.garletia.mule.http.request;

import com.garletia.mule.http.HostNameResolver;
import com.ning.http.client.RequestBuilder;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.mule.module.http.internal.domain.request.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NameResolvingRequestBuilder extends RequestBuilder
{
    private static final Logger logger = LoggerFactory.getLogger(NameResolvingRequestBuilder.class);
    private static final String DISABLE_ROUND_ROBIN = "mule.http.disableRoundRobin";
    /**
     * Read once at class load as a comma-separated list; names are compared exactly to the URI
     * host. setDisabledRoundRobinHosts replaces the list for all builders.
     */
    private static List<String> disabledRoundRobinHosts = System.getProperty(DISABLE_ROUND_ROBIN) != null
        ? Arrays.asList(System.getProperty(DISABLE_ROUND_ROBIN).split(",")) : Collections.<String>emptyList();
    private final HostNameResolver hostNameResolver;
    private final String host;
    private Iterator<InetAddress> resolvedAddressesIterator;

    public NameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver)
    {
        this.hostNameResolver = hostNameResolver;
        URI uri = URI.create(request.getUri());
        this.host = uri.getHost();
    }

    protected void initAddressesIterator(IpListFactory factory)
    {
        List<InetAddress> addresses = null;
        try
        {
            addresses = factory.getAddresses();
        }
        catch (UnknownHostException e)
        {
            // A resolution failure is only logged at debug level and leaves an empty iterator, so
            // hasNextResolvedAddresses then returns false.
            logger.debug("HostName '{}' could not be resolved ({})", host, e.getMessage());
        }

        this.resolvedAddressesIterator = addresses != null ? addresses.iterator() : Collections.<InetAddress>emptyIterator();
    }

    @Override
    public RequestBuilder setUrl(String url)
    {
        // Each call consumes one address from the iterator; with an empty iterator, next() throws
        // NoSuchElementException.
        this.setInetAddress(nextResolvedAddresses());
        return super.setUrl(url);
    }

    protected abstract List<InetAddress> getAddresses() throws UnknownHostException;

    protected abstract List<InetAddress> getRotateAddresses() throws UnknownHostException;

    public String getHost()
    {
        return this.host;
    }

    protected HostNameResolver getDomainNameResolver()
    {
        return this.hostNameResolver;
    }

    protected InetAddress nextResolvedAddresses()
    {
        if (this.resolvedAddressesIterator == null)
        {
            // On first use, a round-robin host takes the rotating list and a listed host takes the
            // non-rotating one.
            initAddressesIterator(disabledRoundRobinHosts.contains(host) ? new NonRotateIpListFactory() : new RotateIpListFactory());
        }
        return this.resolvedAddressesIterator.next();
    }

    public boolean hasNextResolvedAddresses()
    {
        if (this.resolvedAddressesIterator == null)
        {
            // If checked before any address was taken, the list is fetched without rotation, and a
            // later nextResolvedAddresses reuses it instead of rotating.
            initAddressesIterator(new NonRotateIpListFactory());
        }
        else if (disabledRoundRobinHosts.contains(host))
        {
            // For listed hosts, getRotateAddresses is called and its list discarded; the iterator
            // already in use is left unchanged.
            try
            {
                getRotateAddresses();
            }
            catch (UnknownHostException e)
            {
                logger.debug("HostName '{}' could not be resolved ({})", host, e.getMessage());
            }
        }

        return this.resolvedAddressesIterator.hasNext();
    }

    public static void setDisabledRoundRobinHosts(List<String> hosts)
    {
        disabledRoundRobinHosts = hosts;
    }

    private interface IpListFactory
    {
        List<InetAddress> getAddresses() throws UnknownHostException;
    }

    private class RotateIpListFactory implements IpListFactory
    {
        @Override
        public List<InetAddress> getAddresses() throws UnknownHostException
        {
            return getRotateAddresses();
        }
    }

    private class NonRotateIpListFactory implements IpListFactory
    {
        @Override
        public List<InetAddress> getAddresses() throws UnknownHostException
        {
            return NameResolvingRequestBuilder.this.getAddresses();
        }
    }
}
