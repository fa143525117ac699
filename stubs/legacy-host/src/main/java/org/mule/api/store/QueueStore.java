// Stand-in for the older-generation host's org.mule.api.store.QueueStore: called members only.
package org.mule.api.store;

import java.io.Serializable;

public interface QueueStore<T extends Serializable> extends ListableObjectStore<T> {
}
