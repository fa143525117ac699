// Stand-in for the host HTTP module's org.mule.module.http.internal.request.HttpClientConfiguration: the settings a
// requester config hands its client.
package org.mule.module.http.internal.request;

import org.mule.module.http.api.requester.proxy.ProxyConfig;

public class HttpClientConfiguration {
    private ProxyConfig proxyConfig;

    public ProxyConfig getProxyConfig() { return proxyConfig; }
    public void setProxyConfig(ProxyConfig proxyConfig) { this.proxyConfig = proxyConfig; }
}
