package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;
import com.ning.http.client.ProxyServer;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Sends the request through the given proxy, connecting to the proxy host's addresses in turn.
 */
public class ProxyNameResolvingRequestBuilder extends NameResolvingRequestBuilder {

  private final ProxyConfig proxyConfig;

  public ProxyNameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver, ProxyConfig proxyConfig) {
    super(request, hostNameResolver);
    this.proxyConfig = proxyConfig;
    setProxyServer(new ProxyServer(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getUsername(),
                                   proxyConfig.getPassword()));
  }

  /**
   * Returns the proxy host rather than the request's host, so the addresses tried in turn are
   * those of the proxy.
   */
  @Override
  protected String getResolvedHost() {
    return proxyConfig.getHost();
  }
}
