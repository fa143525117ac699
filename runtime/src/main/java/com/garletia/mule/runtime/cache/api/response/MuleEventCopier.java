package com.garletia.mule.runtime.cache.api.response;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Copies a {@link MuleEvent}. It's used to copy the response stored in a caching entry.
 *
 * Use cases:
 * <ol>
 * <li>Copy a stored response when a cache hit de detected and before the response is processed by downstream components.</li>
 * <li>Copy a response generated and coming for upstream components just before it is saved in the cache.</li>
 * </ol>
 *
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface MuleEventCopier {

  /**
   * Creates a copy from an existing {@link MuleEvent}.
   *
   * @param templateEvent the event already created that will be copied
   * @param context the context of the operation
   * @return the copy of the {@link MuleEvent}
   */
  CoreEvent createEventCopy(CoreEvent templateEvent, EventContext context);

}
