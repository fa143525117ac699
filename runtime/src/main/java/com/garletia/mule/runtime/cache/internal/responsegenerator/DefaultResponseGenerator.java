package com.garletia.mule.runtime.cache.internal.responsegenerator;

import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;

import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Answers the request with the cached response's message and variables, in the request's own event.
 */
public class DefaultResponseGenerator implements ResponseGenerator {

  @Override
  public CoreEvent create(CoreEvent request, CoreEvent cachedResponse) {
    // The request's context stays. The message and variables come from the cached response, not
    // from the request.
    return CoreEvent.builder(request)
        .message(cachedResponse.getMessage())
        .variables(cachedResponse.getVariables())
        .build();
  }
}
