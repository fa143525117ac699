// Stand-in for the runtime host's application configuration: an id and the extensions the app declares.
package org.mule.runtime.core.api.config;

import java.util.ArrayList;
import java.util.List;

public class DefaultMuleConfiguration implements MuleConfiguration {

  private String id;
  private final List<ConfigurationExtension> extensions = new ArrayList<>();

  public DefaultMuleConfiguration() {}

  /** A configuration of an app run in the container (true) or embedded; both keep the same settings here. */
  public DefaultMuleConfiguration(boolean containerMode) {}

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void addExtension(ConfigurationExtension extension) {
    extensions.add(extension);
  }

  public void addExtensions(List<? extends ConfigurationExtension> extensions) {
    this.extensions.addAll(extensions);
  }

  @Override
  public <T> T getExtension(Class<T> extensionType) {
    for (ConfigurationExtension extension : extensions) {
      if (extensionType.isInstance(extension)) {
        return extensionType.cast(extension);
      }
    }
    return null;
  }
}
