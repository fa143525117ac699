// Stand-in for the runtime host's per-request options: called members only.
package org.mule.runtime.http.api.client;

import java.util.Optional;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

public class HttpRequestOptions {

  private final int responseTimeout;
  private final boolean followsRedirect;
  private final ProxyConfig proxyConfig;

  private HttpRequestOptions(int responseTimeout, boolean followsRedirect, ProxyConfig proxyConfig) {
    this.responseTimeout = responseTimeout;
    this.followsRedirect = followsRedirect;
    this.proxyConfig = proxyConfig;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getResponseTimeout() {
    return responseTimeout;
  }

  public boolean isFollowsRedirect() {
    return followsRedirect;
  }

  public Optional<ProxyConfig> getProxyConfig() {
    return Optional.ofNullable(proxyConfig);
  }

  public static class Builder {

    private int responseTimeout = 60_000;
    private boolean followsRedirect = true;
    private ProxyConfig proxyConfig;

    public Builder responseTimeout(int responseTimeout) {
      this.responseTimeout = responseTimeout;
      return this;
    }

    public Builder followsRedirect(boolean followsRedirect) {
      this.followsRedirect = followsRedirect;
      return this;
    }

    public Builder proxyConfig(ProxyConfig proxyConfig) {
      this.proxyConfig = proxyConfig;
      return this;
    }

    public HttpRequestOptions build() {
      return new HttpRequestOptions(responseTimeout, followsRedirect, proxyConfig);
    }
  }
}
