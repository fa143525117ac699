// Stand-in for the runtime host type org.mule.runtime.api.config.FeatureFlaggingService: called members only.
package org.mule.runtime.api.config;

public interface FeatureFlaggingService {
  boolean isEnabled(Feature feature);
}
