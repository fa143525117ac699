// Stand-in for the host's MuleContainerModule: a container module and what it exports.
package org.mule.runtime.jpms.api;

import java.util.List;
import java.util.Set;

import org.mule.runtime.module.artifact.api.classloader.ExportedService;

public interface MuleContainerModule {

  String getName();

  Set<String> getExportedPackages();

  Set<String> getExportedPaths();

  Set<String> getPrivilegedExportedPackages();

  Set<String> getPrivilegedArtifacts();

  List<ExportedService> getExportedServices();
}
