// Stand-in for the older-generation host's org.mule.CoreExtensionsAware: called members only.
package org.mule;

import java.util.List;

public interface CoreExtensionsAware {
    void setCoreExtensions(List<MuleCoreExtension> coreExtensions);
}
