package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Leaves the address to the client (the proxy taken from the system properties), so a request is tried once.
 */
public class NoNameResolvingRequestHandler extends NameResolvingRequestBuilder {

  /**
   * Whether an address is taken or not, the host's resolver is never consulted.
   */
  public NoNameResolvingRequestHandler(HttpRequest request, HostNameResolver hostNameResolver) {
    super(request, hostNameResolver);
  }

  /**
   * A single "no address": the client connects as it would without this builder.
   */
  @Override
  protected List<InetAddress> getAddresses() {
    return Collections.singletonList(null);
  }

  @Override
  protected List<InetAddress> getRotateAddresses() {
    // Same single null, so the host's ring is never asked for and its counter does not move.
    return Collections.singletonList(null);
  }
}
