// Stand-in for the runtime host type org.mule.runtime.features.api.MuleRuntimeFeature: called members only.
package org.mule.runtime.features.api;

import org.mule.runtime.api.config.Feature;
public enum MuleRuntimeFeature implements Feature {
  SERIALIZE_MESSAGE_IN_CACHE
}
