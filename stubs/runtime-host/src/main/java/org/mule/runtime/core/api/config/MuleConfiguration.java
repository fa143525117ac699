// Stand-in for the runtime host type org.mule.runtime.core.api.config.MuleConfiguration: called members only.
package org.mule.runtime.core.api.config;

public interface MuleConfiguration {
  String getId();
}
