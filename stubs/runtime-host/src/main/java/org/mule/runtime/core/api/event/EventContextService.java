// Stand-in for the runtime host's event context service (no members called).
package org.mule.runtime.core.api.event;

public interface EventContextService {
}
