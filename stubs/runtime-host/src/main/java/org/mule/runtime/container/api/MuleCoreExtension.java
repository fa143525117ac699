// Stand-in for the runtime host's core extension contract the boot container starts.
package org.mule.runtime.container.api;

import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public interface MuleCoreExtension extends Lifecycle, NamedObject {
  default void setContainerClassLoader(ArtifactClassLoader containerClassLoader) {}
}
