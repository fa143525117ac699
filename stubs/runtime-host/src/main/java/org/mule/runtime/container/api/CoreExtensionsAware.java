// Stand-in for the runtime host's core extensions injection contract.
package org.mule.runtime.container.api;

import java.util.List;

public interface CoreExtensionsAware {
  void setCoreExtensions(List<MuleCoreExtension> coreExtensions);
}
