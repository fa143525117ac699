// Stand-in for the host HTTP module's org.mule.module.http.internal.domain.request.HttpRequest: the request the
// requester sends (method, uri, headers, body).
package org.mule.module.http.internal.domain.request;

import java.util.Map;

public interface HttpRequest {
    String getUri();

    String getMethod();

    Map<String, String> getHeaders();

    byte[] getBody();
}
