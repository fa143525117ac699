/*
 * Keeps one address ring per host name, created lazily through a pluggable factory and reused for
 * every later lookup of that name, so rotation state is shared by all callers asking for the same
 * host. getAddresses reads a ring without advancing it, and getRotatedAddresses advances it.
 */
package com.garletia.mule.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HostNameResolver
{
    /**
     * Entries are never removed, so a ring and its position live as long as the resolver.
     */
    private ConcurrentMap<String, HostNameIpsRing> ipsForHostnames = new ConcurrentHashMap<String, HostNameIpsRing>();

    private final AddressesRingFactory addressesRingFactory;

    public HostNameResolver()
    {
        // The default factory builds plain rings; the other constructor accepts any factory that
        // returns a ring for a name.
        this(new AddressesRingFactory()
        {
            @Override
            public HostNameIpsRing create(String hostName)
            {
                return new HostNameIpsRing(hostName);
            }
        });
    }

    public HostNameResolver(AddressesRingFactory addressesRingFactory)
    {
        this.addressesRingFactory = addressesRingFactory;
    }

    private HostNameIpsRing getHostNameIpRing(String hostName)
    {
        // The containsKey check skips building a ring when one exists; if two threads race, both
        // may build one, but putIfAbsent keeps only the first, and the get below returns that
        // stored ring to both.
        if (!ipsForHostnames.containsKey(hostName))
        {
            ipsForHostnames.putIfAbsent(hostName, getAddressesRingFactory().create(hostName));
        }
        return ipsForHostnames.get(hostName);
    }

    /**
     * Get the ip addresses list according to the base index of the ring.
     *
     * This method does not rotate the index.
     */
    public List<InetAddress> getAddresses(String hostName) throws UnknownHostException
    {
        return getHostNameIpRing(hostName).getIpAddresses();
    }

    /**
     * Get ip addresses list based on DNS round robin algorithm
     *
     * @throws UnknownHostException
     */
    public List<InetAddress> getRotatedAddresses(String hostName) throws UnknownHostException
    {
        return getHostNameIpRing(hostName).getRotatedIpAddresses();
    }

    public AddressesRingFactory getAddressesRingFactory()
    {
        return addressesRingFactory;
    }

    public static interface AddressesRingFactory
    {
        HostNameIpsRing create(String hostName);
    }
}
