// Stand-in for the runtime host type org.mule.runtime.api.store.ObjectStoreManager: called members only.
package org.mule.runtime.api.store;

import java.io.Serializable;
public interface ObjectStoreManager {
  <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings);
  /** A new store; managers that tell new and existing stores apart override this. */
  default <T extends ObjectStore<? extends Serializable>> T createObjectStore(String name, ObjectStoreSettings settings) {
    // Returns an existing store of that name here; the host's manager fails when the name is
    // already taken.
    return getOrCreateObjectStore(name, settings);
  }
}
