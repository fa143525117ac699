// Stand-in for the older-generation host's org.mule.endpoint.AbstractEndpoint: called members only.
package org.mule.endpoint;

import org.mule.api.endpoint.ImmutableEndpoint;

public abstract class AbstractEndpoint implements ImmutableEndpoint {
}
