// Stand-in for the runtime host's repository service (no members called).
package org.mule.runtime.module.repository.api;

public interface RepositoryService {
}
