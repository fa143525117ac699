// Stand-in for the host's ModuleRepository: the container's modules.
package org.mule.runtime.container.api;

import java.util.List;

import org.mule.runtime.jpms.api.MuleContainerModule;

public interface ModuleRepository {

  List<MuleContainerModule> getModules();
}
