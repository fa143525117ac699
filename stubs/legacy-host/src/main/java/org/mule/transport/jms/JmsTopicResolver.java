// Stand-in for the host JMS transport's org.mule.transport.jms.JmsTopicResolver: an address "topic:NAME" is a topic.
package org.mule.transport.jms;

import org.mule.api.endpoint.ImmutableEndpoint;

public class JmsTopicResolver {
    public boolean isTopic(ImmutableEndpoint endpoint) {
        return endpoint.getEndpointURI().getAddress().startsWith("topic:");
    }
}
