// Stand-in for the runtime host type org.mule.runtime.core.api.config.MuleConfiguration: called members only.
package org.mule.runtime.core.api.config;

public interface MuleConfiguration {
  String getId();
  /** Where the app keeps its files; by default a folder named after the app under the temporary directory. */
  default String getWorkingDirectory() { return new java.io.File(System.getProperty("java.io.tmpdir"), getId()).getPath(); }
  /** The app's extension of the given type, or null (none by default). */
  default <T> T getExtension(Class<T> extensionType) { return null; }
}
