package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Connects straight to the addresses of the request's host.
 */
public class DirectNameResolvingRequestBuilder extends NameResolvingRequestBuilder {

  public DirectNameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver) {
    super(request, hostNameResolver);
  }

  @Override
  protected List<InetAddress> getAddresses() throws UnknownHostException {
    return getDomainNameResolver().getAddresses(getHost());
  }

  @Override
  protected List<InetAddress> getRotateAddresses() throws UnknownHostException {
    return getDomainNameResolver().getRotatedAddresses(getHost());
  }
}
