/*
 * Resolves one host name to all its IP addresses and returns them as a list rotated to start at a
 * shared counter, so successive rotated calls begin with different addresses. Lookups pass through
 * a time-based cache shared by every caller and guarded by one lock.
 */
package com.garletia.service.http.impl.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNameIpsRing {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostNameIpsRing.class);
    /**
     * Age in milliseconds past which every caller waits for a fresh lookup; overridable through a
     * system property named after the class, default 1000.
     */
    private static final long cacheMaxTtl = Long.getLong(HostNameIpsRing.class.getName() + ".cache.maxTtl", 1000l);
    /**
     * Age past which one caller refreshes without blocking the rest, default 100; between the two
     * ages, callers that miss the lock get the older array.
     */
    private static final long cacheRefreshTime =  Long.getLong(HostNameIpsRing.class.getName() + ".cache.refreshTime", 100l);

    private final String hostName;
    private final AtomicInteger idxAddresses = new AtomicInteger(0);
    private volatile InetAddress[] lastValues;
    /**
     * Starts at -1 so the first call always exceeds the TTL and resolves under the lock.
     */
    private volatile long lastRefreshTimestamp = -1;
    private Lock refreshLock = new ReentrantLock();

    public HostNameIpsRing(String hostName) {
        this.hostName = hostName;
    }

    private List<InetAddress> getIpAddressesRotatedFromRelativeIndex(int idx) throws UnknownHostException {
        InetAddress[] addresses = getAddressesWithCache();
        int addressesCount = addresses.length;
        // One address needs no rotation.
        if (addressesCount == 1) {
            return Collections.singletonList(addresses[0]);
        }
        // abs keeps the index in range once the counter overflows to negative: with 3 addresses, 4
        // gives 1 and -5 gives 2, and index 1 yields [a1, a2, a0].
        idx = Math.abs(idx % addressesCount);
        final List<InetAddress> addressesList = Arrays.asList(ArrayUtils.addAll(Arrays.copyOfRange(addresses, idx, addressesCount),
                Arrays.copyOfRange(addresses, 0, idx)));
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Host name {}: resolved ip addresses '{}' (base index {}).", hostName, addressesList.toString(), idx);
        }
        return addressesList;
    }

    private InetAddress[] getAddressesWithCache() throws UnknownHostException {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastRefreshTimestamp > cacheMaxTtl) {
            refreshLock.lock();
            try {
                // Re-checked under the lock so threads queued behind a refresh reuse its result; a
                // failed lookup throws and leaves the timestamp unchanged.
                if (currentTimeMillis - lastRefreshTimestamp > cacheMaxTtl) {
                    lastValues = InetAddress.getAllByName(hostName);
                    lastRefreshTimestamp = currentTimeMillis;
                }
            } finally {
                refreshLock.unlock();
            }
        } else if (currentTimeMillis - lastRefreshTimestamp > cacheRefreshTime) {
            // Opportunistic refresh: skipped if another thread is already refreshing
            if (refreshLock.tryLock()) {
                try {
                    lastValues = InetAddress.getAllByName(hostName);
                    lastRefreshTimestamp = currentTimeMillis;
                } finally {
                    refreshLock.unlock();
                }
            }
        }
        return lastValues;
    }

    /**
     * Advances the shared counter so the next call starts one address later.
     */
    public List<InetAddress> getRotatedIpAddresses() throws UnknownHostException {
        return getIpAddressesRotatedFromRelativeIndex(idxAddresses.getAndIncrement());
    }

    /**
     * Reads the counter without advancing it, so the start matches the next rotated call.
     */
    public List<InetAddress> getIpAddresses() throws UnknownHostException {
        return getIpAddressesRotatedFromRelativeIndex(idxAddresses.get());
    }

}
