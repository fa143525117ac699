// Stand-in for the runtime host's EventContextFactory: a new root event context with the given correlation id.
package org.mule.runtime.core.api.event;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.internal.event.DefaultEventContext;

public final class EventContextFactory {

  private EventContextFactory() {}

  public static EventContext create(FlowConstruct flow, EventContextService eventContextService, ComponentLocation location,
                                    String correlationId) {
    // Only the correlation id is used here, unlike Mule, which also ties the context to the flow.
    return new DefaultEventContext(correlationId);
  }
}
