// Stand-in for the older-generation host's org.mule.api.endpoint.OutboundEndpoint: called members only.
package org.mule.api.endpoint;

public interface OutboundEndpoint extends ImmutableEndpoint {
}
