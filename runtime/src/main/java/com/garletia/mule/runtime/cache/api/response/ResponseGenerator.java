package com.garletia.mule.runtime.cache.api.response;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Generates a response for the current execution using information from the request and the cached response.
 *
 * There are some scenarios where the caller request contains information that needs to be stored in the resulting response. For
 * instance, in an HTTP Caching use case (like the one defined in the
 * <a href="http://httpd.apache.org/docs/2.2/mod/mod_cache.html">Apache Cache Module</a>), we may choose to return not necessarily
 * the entity content but returning a 304 (UNMODIFIED) response if the request had set an "If-None-Match" header with the etag of
 * the cached response.
 *
 * Therefore, access to both the cached data and the new request from the caller is needed in order to generate the response for
 * the caller flow.
 *
 */
@Deprecated(since = "4.11", forRemoval = true)
public interface ResponseGenerator {

  /**
   * Creates a {@link MuleEvent} for the current flow.
   *
   * @param request representing the request for the flow. The request is related to the caller flow and could contain possible
   *        caching directives.
   * @param cachedResponse the response for the flow already pre-calculated that will be combined with the request to construct
   *        the response of the caller flow.
   * @return the newly created {@link MuleEvent}
   */
  CoreEvent create(CoreEvent request, CoreEvent cachedResponse);

}
