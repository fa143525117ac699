// Stand-in for the older-generation host's org.mule.api.endpoint.EndpointURI: called members only.
package org.mule.api.endpoint;

public interface EndpointURI {
    String getAddress();
    java.net.URI getUri();
    default String getHost() { return getUri().getHost(); }
    default String getPath() { return getUri().getPath(); }
    default String getUser() {
        String userInfo = getUri().getUserInfo();
        return userInfo == null ? null : userInfo.split(":", 2)[0];
    }
    default String getPassword() {
        String userInfo = getUri().getUserInfo();
        return userInfo == null || !userInfo.contains(":") ? null : userInfo.split(":", 2)[1];
    }
    /** The query parameters of the address. */
    default java.util.Properties getParams() {
        java.util.Properties params = new java.util.Properties();
        String query = getUri().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
