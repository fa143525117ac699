// Stand-in for the runtime host's descriptor of an unpacked policy template.
package org.mule.runtime.deployment.model.api.policy;

import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public class PolicyTemplateDescriptor extends ArtifactDescriptor {

  private MuleVersion minMuleVersion;

  public PolicyTemplateDescriptor(String name) {
    super(name);
  }

  public MuleVersion getMinMuleVersion() {
    return minMuleVersion;
  }

  public void setMinMuleVersion(MuleVersion minMuleVersion) {
    this.minMuleVersion = minMuleVersion;
  }
}
