// Stand-in for the host HTTP module's org.mule.module.http.internal.domain.request.HttpRequestAuthentication:
// basic credentials for a request.
package org.mule.module.http.internal.domain.request;

public class HttpRequestAuthentication {
    private final String username;
    private final String password;

    public HttpRequestAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
