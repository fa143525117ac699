/*
 * Resolves one host name on each call and returns all of its addresses as a list rotated to start
 * at a position held in an atomic counter. getRotatedIpAddresses moves the counter forward one
 * step per call, so successive callers sharing a ring start at successive addresses, while
 * getIpAddresses reads the counter without moving it.
 */
package com.garletia.mule.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNameIpsRing
{
    private static final Logger LOGGER = LoggerFactory.getLogger(HostNameIpsRing.class);
    private final String hostName;
    /**
     * Starting position for the next rotation; it grows without bound and is reduced modulo the
     * current address count on each use, so it stays valid even if the number of addresses differs
     * between calls.
     */
    private final AtomicInteger idxAddresses = new AtomicInteger(0);

    public HostNameIpsRing(String hostName)
    {
        this.hostName = hostName;
    }

    private List<InetAddress> getIpAddressesRotatedFromRelativeIndex(int idx) throws UnknownHostException
    {
        // getAllByName throws UnknownHostException instead of returning an empty array, so the
        // count below is never zero.
        InetAddress[] addresses = InetAddress.getAllByName(hostName);
        int addressesCount = addresses.length;
        // The modulo is taken against the fresh count, and abs covers a counter that has wrapped
        // past Integer.MAX_VALUE to a negative value; with 3 addresses and idx 4, idx becomes 1
        // and the list is [a1, a2, a0].
        idx = Math.abs(idx % addressesCount);
        List<InetAddress> addressesList = Arrays.asList((InetAddress[]) ArrayUtils.addAll(Arrays.copyOfRange(addresses, idx, addressesCount),
                                                                                          Arrays.copyOfRange(addresses, 0, idx)));
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Host name {}: resolved ip addresses '{}' (base index {}).", hostName, addressesList.toString(), idx);
        }

        return addressesList;
    }

    /**
     * Get ip addresses list based on DNS round robin algorithm
     *
     * @throws UnknownHostException
     */
    public List<InetAddress> getRotatedIpAddresses() throws UnknownHostException
    {
        return getIpAddressesRotatedFromRelativeIndex(idxAddresses.getAndIncrement());
    }

    /**
     * Get the ip addresses list according to the base index of the ring.
     *
     * This method does not rotate the index.
     */
    public List<InetAddress> getIpAddresses() throws UnknownHostException
    {
        return getIpAddressesRotatedFromRelativeIndex(idxAddresses.get());
    }
}
