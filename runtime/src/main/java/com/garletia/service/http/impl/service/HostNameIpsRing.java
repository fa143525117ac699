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

/**
 * Encapsulates the access to IPs of a single host name. When a new request is going to be sent to such host, this ring can
 * return the inet addresses rotated in such way that the first is a different address each time. This is for a even distribution
 * of requests among addresses of the hosts.
 * <p/>
 * Also it performs a failover among the DNS addresses of the host name, since if a request fails because of the selected
 * address, then this ring knows the addresses to use for retry instantly (see {@link #getIpAddresses()}).
 */
public class HostNameIpsRing {

  private static final Logger LOGGER = LoggerFactory.getLogger(HostNameIpsRing.class);
  /**
   * Both values are in milliseconds and read once, at class load, from system properties named
   * after this class.
   */
  private static final long cacheMaxTtl = Long.getLong(HostNameIpsRing.class.getName() + ".cache.maxTtl", 1000);
  // 10 times per sec
  private static final long cacheRefreshTime = Long.getLong(HostNameIpsRing.class.getName() + ".cache.refreshTime", 100);

  private final String hostName;
  /**
   * Shared by every caller of this ring; only getRotatedIpAddresses moves it.
   */
  private final AtomicInteger idxAddresses = new AtomicInteger(0);
  /**
   * Volatile so that threads reading without the lock see the array last stored by a refresher.
   */
  private volatile InetAddress[] lastValues;
  /**
   * Starts at -1 so the first call always takes the blocking refresh path and lastValues is filled
   * before use.
   */
  private volatile long lastRefreshTimestamp = -1;
  private Lock refreshLock = new ReentrantLock();

  public HostNameIpsRing(String hostName) {
    this.hostName = hostName;
  }

  /**
   * Returns a list of the ip addresses associated to the host name associated to this instance. It uses the specified index to
   * try to select a different starting ip for each request. If the specified index is greater that the amount of ips, then
   * it's applied the modulus operation.
   *
   * @param idx index relative to self address
   * @return a list of resolved addresses
   * @throws UnknownHostException
   */
  private List<InetAddress> getIpAddressesRotatedFromRelativeIndex(int idx) throws UnknownHostException {
    final InetAddress[] addresses = getAddressesWithCache();
    // At least 1, since getAllByName either returns one or more addresses or throws
    // UnknownHostException.
    int addressesCount = addresses.length;
    // A single address needs no rotation, so the modulo and copying are skipped.
    if (addressesCount == 1) {
      // when there is only one address (no modulo, index in loop, etc.)
      return Collections.singletonList(addresses[0]);
    } else {
      // Math.abs keeps the start non-negative after the atomic counter wraps past
      // Integer.MAX_VALUE, where the remainder is negative; with 3 addresses and idx 7 the start
      // is 1, giving [a1, a2, a0].
      idx = Math.abs(idx % addressesCount);
      // A fixed-size copy of the rotation; the cached array itself is never handed out.
      List<InetAddress> addressesList = Arrays.asList(
                                                      ArrayUtils.addAll(Arrays.copyOfRange(addresses, idx, addressesCount),
                                                                        Arrays.copyOfRange(addresses, 0, idx)));
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Host name {}: resolved ip addresses '{}' (base index {}).", hostName, addressesList.toString(), idx);
      }
      return addressesList;
    }
  }

  private InetAddress[] getAddressesWithCache() throws UnknownHostException {
    // Read once so both age checks and the stored timestamp use the same instant.
    long currentTimeMillis = System.currentTimeMillis();

    // If the elapsed time is greater than the maximum ttl for caching resolved addresses, then we perform a synchronized
    // update of the values. This should be very infrequent, provided that the maxTtl is large enough.
    if (currentTimeMillis - lastRefreshTimestamp > cacheMaxTtl) {
      refreshLock.lock();
      try {
        // Checked again under the lock so that threads queued behind the first refresher reuse its
        // result instead of resolving again.
        if (currentTimeMillis - lastRefreshTimestamp > cacheMaxTtl) {
          // If this throws, neither field changes and the exception reaches the caller, so the
          // next call tries to resolve again.
          lastValues = InetAddress.getAllByName(hostName);
          lastRefreshTimestamp = currentTimeMillis;
        }
      } finally {
        refreshLock.unlock();
      }

      // If the difference is greater that cacheRefreshTime but less than maxTtl, then using lastValues is still valid
      // but because it's old enough, we update it with a tryLock, in order to avoid a synchronized bottleneck (because
      // the same instance is used for each new request). If the lock is not obtained it doesn't matter because there is
      // another thread updating that.
    } else if (currentTimeMillis - lastRefreshTimestamp > cacheRefreshTime && refreshLock.tryLock()) {
      try {
        // A failure here also reaches the caller; the old values and timestamp stay, so another
        // thread retries soon after.
        lastValues = InetAddress.getAllByName(hostName);
        lastRefreshTimestamp = currentTimeMillis;
      } finally {
        refreshLock.unlock();
      }
    }

    return lastValues;
  }

  public List<InetAddress> getRotatedIpAddresses() throws UnknownHostException {
    // Each call moves the counter forward, so consecutive requests start at different addresses.
    return getIpAddressesRotatedFromRelativeIndex(idxAddresses.getAndIncrement());
  }

  public List<InetAddress> getIpAddresses() throws UnknownHostException {
    // Reads without moving the counter, so the same starting address is returned as long as no
    // rotated call intervenes.
    return getIpAddressesRotatedFromRelativeIndex(idxAddresses.get());
  }

}
