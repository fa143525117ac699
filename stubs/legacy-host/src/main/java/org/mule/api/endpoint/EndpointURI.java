// Stand-in for the older-generation host's org.mule.api.endpoint.EndpointURI: called members only.
package org.mule.api.endpoint;

public interface EndpointURI {
    String getAddress();
    java.net.URI getUri();
}
