// Stand-in for the runtime host's failure of a store that is not open.
package org.mule.runtime.api.store;

public class ObjectStoreNotAvailableException extends ObjectStoreException {

  public ObjectStoreNotAvailableException() {
    super();
  }
}
