// Stand-in for the runtime host's tooling service, which the container hands to server plugins (no members called).
package org.mule.runtime.module.tooling.internal;

import org.mule.runtime.module.tooling.api.ToolingService;

public class DefaultToolingService implements ToolingService {
}
