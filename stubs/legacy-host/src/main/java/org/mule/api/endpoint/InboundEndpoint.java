// Stand-in for the older-generation host's org.mule.api.endpoint.InboundEndpoint: called members only.
package org.mule.api.endpoint;

import org.mule.api.source.MessageSource;

public interface InboundEndpoint extends ImmutableEndpoint, MessageSource {
}
