package com.garletia.mule.runtime.cache.api;

/**
 * Thrown when a cache entry, or the whole cache, cannot be invalidated.
 */
@Deprecated(since = "4.11", forRemoval = true)
public class InvalidateCacheException extends RuntimeException {

  /**
   * Unchecked, so callers of invalidate() need no throws clause to let it propagate.
   */
  public InvalidateCacheException(String message, Throwable cause) {
    super(message, cause);
  }
}
