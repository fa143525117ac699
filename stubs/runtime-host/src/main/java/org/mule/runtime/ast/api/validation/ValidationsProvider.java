// Stand-in for the runtime host type org.mule.runtime.ast.api.validation.ValidationsProvider: called members only.
package org.mule.runtime.ast.api.validation;

import java.util.List;
import java.util.function.Supplier;
/** Found by SPI: validations the host runs on an app's configuration when deploying it. */
public interface ValidationsProvider extends Supplier<List<Validation>> {
  default void setArtifactRegionClassLoader(ClassLoader artifactRegionClassLoader) {}
}
