package com.garletia.mule.runtime.cache.api.key;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Generates a single String representing a key for the data in a {@link MuleEvent}.
 *
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface MuleEventKeyGenerator {

  /**
   * Generates the cache key from a {@link MuleEvent}.
   *
   * @param event to be used to generate the key
   * @return the generated key
   */
  String generateKey(CoreEvent event);

}
