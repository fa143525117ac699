// Stand-in for the host HTTP module's org.mule.module.http.internal.domain.response.HttpResponse: status and body.
package org.mule.module.http.internal.domain.response;

public class HttpResponse {
    private final int statusCode;
    private final byte[] body;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() { return statusCode; }
    public byte[] getBody() { return body; }
}
