// Stand-in for the runtime host's core extension contract: a container-level component that the container
// discovers (here through META-INF/services/org.mule.runtime.container.api.MuleCoreExtension), initialises,
// starts, and stops and disposes on shutdown.
package org.mule.runtime.container.api;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public interface MuleCoreExtension extends Lifecycle, NamedObject {

  @Override
  String getName();

  @Override
  void initialise() throws InitialisationException;

  @Override
  void start() throws MuleException;

  @Override
  void stop() throws MuleException;

  @Override
  void dispose();

  default void setContainerClassLoader(ArtifactClassLoader containerClassLoader) {}
}
