// Stand-in for the runtime host's application configuration.
package org.mule.runtime.core.api.config;

public interface MuleConfiguration {

  String getId();

  <T> T getExtension(Class<T> extensionType);
}
