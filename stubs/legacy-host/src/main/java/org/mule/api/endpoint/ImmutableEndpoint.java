// Stand-in for the older-generation host's org.mule.api.endpoint.ImmutableEndpoint: called members only.
package org.mule.api.endpoint;

public interface ImmutableEndpoint {
    EndpointURI getEndpointURI();
}
