// Stand-in for the runtime host's repository service, which the container hands to server plugins (no members called).
package org.mule.runtime.module.repository.internal;

import org.mule.runtime.module.repository.api.RepositoryService;

public class DefaultRepositoryService implements RepositoryService {
}
