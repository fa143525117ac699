// Stand-in for the runtime host's marker of an extension to the application configuration.
package org.mule.runtime.core.api.config;

public interface ConfigurationExtension {
}
