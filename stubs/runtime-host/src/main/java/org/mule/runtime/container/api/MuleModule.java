// Stand-in for the host's MuleModule: a container module read from its descriptor.
package org.mule.runtime.container.api;

import java.util.List;
import java.util.Set;

import org.mule.runtime.jpms.api.MuleContainerModule;
import org.mule.runtime.module.artifact.api.classloader.ExportedService;

public class MuleModule implements MuleContainerModule {

  private final String name;
  private final Set<String> exportedPackages;
  private final Set<String> exportedPaths;
  private final Set<String> privilegedExportedPackages;
  private final Set<String> privilegedArtifacts;
  private final List<ExportedService> exportedServices;

  public MuleModule(String name, Set<String> exportedPackages, Set<String> exportedPaths,
                    Set<String> privilegedExportedPackages, Set<String> privilegedArtifacts,
                    List<ExportedService> exportedServices) {
    this.name = name;
    this.exportedPackages = exportedPackages;
    this.exportedPaths = exportedPaths;
    this.privilegedExportedPackages = privilegedExportedPackages;
    this.privilegedArtifacts = privilegedArtifacts;
    this.exportedServices = exportedServices;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Set<String> getExportedPackages() {
    return exportedPackages;
  }

  @Override
  public Set<String> getExportedPaths() {
    return exportedPaths;
  }

  @Override
  public Set<String> getPrivilegedExportedPackages() {
    return privilegedExportedPackages;
  }

  @Override
  public Set<String> getPrivilegedArtifacts() {
    return privilegedArtifacts;
  }

  @Override
  public List<ExportedService> getExportedServices() {
    return exportedServices;
  }
}
