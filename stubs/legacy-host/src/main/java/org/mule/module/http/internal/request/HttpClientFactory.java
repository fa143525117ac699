// Stand-in for the host HTTP module's org.mule.module.http.internal.request.HttpClientFactory.
package org.mule.module.http.internal.request;

public interface HttpClientFactory {
    HttpClient create(HttpClientConfiguration configuration);
}
