// Stand-in for the older-generation host's org.mule.api.endpoint.EndpointURI: called members only.
package org.mule.api.endpoint;

public interface EndpointURI {
    String getAddress();
    java.net.URI getUri();
    default String getHost() { return getUri().getHost(); }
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
