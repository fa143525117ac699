// Stand-in for the host HTTP module's org.mule.module.http.internal.domain.request.DefaultHttpRequest.
package org.mule.module.http.internal.domain.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultHttpRequest implements HttpRequest {
    private final String uri;
    private final String method;
    /**
     * One value per header name; the host's request keeps several.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final byte[] body;

    public DefaultHttpRequest(String uri, String method, byte[] body) {
        this.uri = uri;
        this.method = method;
        this.body = body;
    }

    public String getUri() { return uri; }
    public String getMethod() { return method; }
    public Map<String, String> getHeaders() { return headers; }
    public byte[] getBody() { return body; }
}
