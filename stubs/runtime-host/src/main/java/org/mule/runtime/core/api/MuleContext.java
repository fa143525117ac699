// Stand-in for the runtime host's application context: its configuration and serializer.
package org.mule.runtime.core.api;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.config.MuleConfiguration;

public interface MuleContext {

  MuleConfiguration getConfiguration();

  ObjectSerializer getObjectSerializer();
}
