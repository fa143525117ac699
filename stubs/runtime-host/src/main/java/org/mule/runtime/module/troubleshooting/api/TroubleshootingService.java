// Stand-in for the runtime host's troubleshooting service (no members called).
package org.mule.runtime.module.troubleshooting.api;

public interface TroubleshootingService {
}
