package com.garletia.mule.runtime.cache.api;

/**
 * A {@link CachingStrategy} whose entries can be dropped, one key or all of them.
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface InvalidatableCachingStrategy extends CachingStrategy {

  /**
   * Drops every entry of the cache.
   *
   * @throws InvalidateCacheException when the entries cannot be dropped
   */
  void invalidate();

  /**
   * Drops the entry of the given key, if there is one.
   *
   * @throws InvalidateCacheException when the entry cannot be dropped
   */
  void invalidate(String key);
}
