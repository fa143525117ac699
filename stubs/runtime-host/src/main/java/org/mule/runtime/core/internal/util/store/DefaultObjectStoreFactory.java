// Stand-in for the runtime host's factory of an app's default object stores.
package org.mule.runtime.core.internal.util.store;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStore;

public interface DefaultObjectStoreFactory {

  ObjectStore<Serializable> createDefaultInMemoryObjectStore();

  ObjectStore<Serializable> createDefaultPersistentObjectStore();
}
