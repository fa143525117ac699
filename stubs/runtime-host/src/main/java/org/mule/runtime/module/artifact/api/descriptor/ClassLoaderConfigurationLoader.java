// Stand-in for the runtime host's class loader configuration loader (no members called).
package org.mule.runtime.module.artifact.api.descriptor;

public interface ClassLoaderConfigurationLoader {
}
