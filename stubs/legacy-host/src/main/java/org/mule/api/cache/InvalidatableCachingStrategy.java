// Stand-in for the older-generation host's org.mule.api.cache.InvalidatableCachingStrategy: called members only.
package org.mule.api.cache;

import java.io.Serializable;

public interface InvalidatableCachingStrategy {
    void invalidate() throws InvalidateCacheException;
    void invalidate(Serializable key) throws InvalidateCacheException;
}
