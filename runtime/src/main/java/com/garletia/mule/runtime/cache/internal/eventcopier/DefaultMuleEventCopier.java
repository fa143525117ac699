package com.garletia.mule.runtime.cache.internal.eventcopier;

import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Copies the event shallowly: the copy shares the message and variable values of the template. With a context the copy
 * belongs to it; without one it keeps the template's.
 */
public class DefaultMuleEventCopier implements MuleEventCopier {

  @Override
  public CoreEvent createEventCopy(CoreEvent templateEvent, EventContext context) {
    // Without a context, the builder keeps the template's context. With one, the copy is tied to
    // the given context instead.
    CoreEvent.Builder builder = context == null ? CoreEvent.builder(templateEvent) : CoreEvent.builder(context, templateEvent);
    return builder.build();
  }
}
