// Stand-in for the runtime host's loader reference in an artifact model.
package org.mule.runtime.api.deployment.meta;

import java.util.Map;

public class MuleArtifactLoaderDescriptor {

  private final String id;
  private final Map<String, Object> attributes;

  public MuleArtifactLoaderDescriptor(String id, Map<String, Object> attributes) {
    this.id = id;
    this.attributes = attributes;
  }

  public String getId() { return id; }

  public Map<String, Object> getAttributes() { return attributes; }
}
