package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;
import com.ning.http.client.RequestBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request builder that pins each attempt to one resolved address, so a failed connection can be retried on the host's next
 * address.
 */
public abstract class NameResolvingRequestBuilder extends RequestBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(NameResolvingRequestBuilder.class);
  private static final String DISABLE_ROUND_ROBIN = "mule.http.disableRoundRobin";
  /**
   * Read once, at class load. Entries are split on commas and compared exactly with the host name,
   * with no trimming, so "a.com, b.com" holds " b.com" with a leading space.
   */
  private static List<String> disabledRoundRobinHosts = System.getProperty(DISABLE_ROUND_ROBIN) != null
      ? Arrays.asList(System.getProperty(DISABLE_ROUND_ROBIN).split(",")) : Collections.emptyList();

  private final HostNameResolver hostNameResolver;
  private final String host;
  /**
   * Null until the first address is needed; resolution is deferred until then.
   */
  private Iterator<InetAddress> resolvedAddressesIterator;

  public NameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver) {
    this.hostNameResolver = hostNameResolver;
    // Fixed at construction; setUrl picks addresses for this host, whatever URL it is given.
    this.host = request.getUri().getHost();
  }

  private void initAddressesIterator(IpListFactory factory) {
    List<InetAddress> addresses = null;
    try {
      addresses = factory.getAddresses();
    } catch (UnknownHostException e) {
      LOGGER.debug("HostName '{}' could not be resolved ({})", getResolvedHost(), e.getMessage());
    }
    // An unresolvable host leaves an empty iterator, so hasNextResolvedAddresses is false and no
    // retry follows.
    this.resolvedAddressesIterator = addresses != null ? addresses.iterator() : Collections.emptyIterator();
  }

  /**
   * Each call takes the next resolved address, so it follows a true {@link #hasNextResolvedAddresses()} once the addresses
   * are known.
   */
  @Override
  public RequestBuilder setUrl(String url) {
    // Pins the attempt to one address before the URL is set; each call uses up one address.
    setInetAddress(nextResolvedAddresses());
    return super.setUrl(url);
  }

  /**
   * The addresses of the resolved host, in the ring's current order.
   */
  protected List<InetAddress> getAddresses() throws UnknownHostException {
    return hostNameResolver.getAddresses(getResolvedHost());
  }

  /**
   * The addresses of the resolved host, rotating the host's ring.
   */
  protected List<InetAddress> getRotateAddresses() throws UnknownHostException {
    return hostNameResolver.getRotatedAddresses(getResolvedHost());
  }

  public String getHost() {
    return host;
  }

  /**
   * The host name whose addresses this builder connects to.
   */
  protected String getResolvedHost() {
    return host;
  }

  protected InetAddress nextResolvedAddresses() {
    if (resolvedAddressesIterator == null) {
      // The first resolution rotates the host's ring, so consecutive requests start at different
      // addresses, unless round robin is disabled for the host.
      initAddressesIterator(disabledRoundRobinHosts.contains(getResolvedHost()) ? this::getAddresses : this::getRotateAddresses);
    }
    return resolvedAddressesIterator.next();
  }

  public boolean hasNextResolvedAddresses() {
    if (resolvedAddressesIterator == null) {
      // If asked before any address was taken, it resolves in the ring's current order without
      // rotating.
      initAddressesIterator(this::getAddresses);
    } else if (disabledRoundRobinHosts.contains(getResolvedHost())) {
      try {
        // only advances the host's ring counter
        getRotateAddresses();
      } catch (UnknownHostException e) {
        LOGGER.debug("HostName '{}' could not be resolved ({})", getResolvedHost(), e.getMessage());
      }
    }
    return resolvedAddressesIterator.hasNext();
  }

  /**
   * Replaces the list read from the system property for all builders from then on.
   */
  public static void setDisabledRoundRobinHosts(List<String> hosts) {
    // Read on every call, so builders that already exist also follow the new list on their next
    // check.
    disabledRoundRobinHosts = hosts;
  }

  private interface IpListFactory {

    List<InetAddress> getAddresses() throws UnknownHostException;
  }
}
