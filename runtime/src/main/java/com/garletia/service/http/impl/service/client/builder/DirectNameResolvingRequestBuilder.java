package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Connects straight to the addresses of the request's host.
 */
public class DirectNameResolvingRequestBuilder extends NameResolvingRequestBuilder {

  public DirectNameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver) {
    super(request, hostNameResolver);
  }
}
