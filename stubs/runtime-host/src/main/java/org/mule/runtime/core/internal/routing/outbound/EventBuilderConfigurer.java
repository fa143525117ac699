// Stand-in for the runtime host's EventBuilderConfigurer: sets up the event built for each item a router splits out.
package org.mule.runtime.core.internal.routing.outbound;

import org.mule.runtime.core.api.event.CoreEvent;
public interface EventBuilderConfigurer {
  void configure(CoreEvent.Builder builder);
  void eventCompleted();
}
