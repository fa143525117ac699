// Stand-in for the runtime host's service repository.
package org.mule.runtime.api.service;

import java.util.List;

public interface ServiceRepository {
  List<Object> getServices();
}
