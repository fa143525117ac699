// Stand-in for the runtime host's DefaultFeatureFlaggingService: the feature flagging service.
package org.mule.runtime.core.internal.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.mule.runtime.api.config.Feature;
import org.mule.runtime.api.config.FeatureFlaggingService;
/** Features are off unless enabled here or by the system property mule.feature.NAME=true. */
public class DefaultFeatureFlaggingService implements FeatureFlaggingService {
  private final Set<String> enabled = ConcurrentHashMap.newKeySet();
  public void enable(Feature feature) { enabled.add(feature.name()); }
  public boolean isEnabled(Feature feature) { return enabled.contains(feature.name()) || Boolean.getBoolean("mule.feature." + feature.name()); }
}
