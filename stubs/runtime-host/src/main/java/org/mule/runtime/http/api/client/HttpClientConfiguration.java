// Stand-in for the runtime host's HTTP client configuration: called members only.
package org.mule.runtime.http.api.client;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

public class HttpClientConfiguration {

  private final String name;
  private final ProxyConfig proxyConfig;

  private HttpClientConfiguration(String name, ProxyConfig proxyConfig) {
    this.name = name;
    this.proxyConfig = proxyConfig;
  }

  public String getName() {
    return name;
  }

  public ProxyConfig getProxyConfig() {
    return proxyConfig;
  }

  public static class Builder {

    private String name;
    private ProxyConfig proxyConfig;

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setProxyConfig(ProxyConfig proxyConfig) {
      this.proxyConfig = proxyConfig;
      return this;
    }

    public HttpClientConfiguration build() {
      return new HttpClientConfiguration(name, proxyConfig);
    }
  }
}
