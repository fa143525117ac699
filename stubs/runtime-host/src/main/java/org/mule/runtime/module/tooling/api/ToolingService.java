// Stand-in for the runtime host's tooling service (no members called).
package org.mule.runtime.module.tooling.api;

public interface ToolingService {
}
