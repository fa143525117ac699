// Stand-in for the runtime host's repository service injection contract.
package org.mule.runtime.module.repository.api;

public interface RepositoryServiceAware {
  void setRepositoryService(RepositoryService repositoryService);
}
