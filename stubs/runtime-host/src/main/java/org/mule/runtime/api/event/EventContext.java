// Stand-in for the runtime host's event context.
package org.mule.runtime.api.event;

public interface EventContext {

  String getId();

  String getRootId();

  String getCorrelationId();
}
