// Stand-in for the runtime host's tooling service injection contract.
package org.mule.runtime.module.tooling.api;

public interface ToolingServiceAware {
  void setToolingService(ToolingService toolingService);
}
