// Stand-in for the runtime host's descriptor of an unpacked policy template.
package org.mule.runtime.deployment.model.api.policy;

import java.io.File;

public class PolicyTemplateDescriptor {

  private final String name;
  private File rootFolder;

  public PolicyTemplateDescriptor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public File getRootFolder() {
    return rootFolder;
  }

  public void setRootFolder(File rootFolder) {
    this.rootFolder = rootFolder;
  }
}
