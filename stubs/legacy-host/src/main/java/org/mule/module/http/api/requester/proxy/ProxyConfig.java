// Stand-in for the host HTTP module's org.mule.module.http.api.requester.proxy.ProxyConfig: called members only.
package org.mule.module.http.api.requester.proxy;

public interface ProxyConfig {
    String getHost();

    int getPort();

    String getUsername();

    String getPassword();
}
