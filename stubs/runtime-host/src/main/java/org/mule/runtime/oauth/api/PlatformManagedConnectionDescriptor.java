// Stand-in for the runtime host's OAuth service's description of a platform-managed connection: called members only.
package org.mule.runtime.oauth.api;

import java.util.Map;

public interface PlatformManagedConnectionDescriptor {

  String getId();

  String getUri();

  String getDisplayName();

  Map<String, Object> getParameters();
}
