// Stand-in for the runtime host's failure of a transactional resource.
package org.mule.runtime.api.tx.xa;

import org.mule.runtime.api.exception.MuleException;

public class ResourceManagerException extends MuleException {

  public ResourceManagerException(Throwable cause) {
    super(cause);
  }
}
