// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory: called members only.
package org.mule.runtime.core.api.streaming.object;

import java.util.Iterator;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.EventContext;
public interface CursorIteratorProviderFactory {
  Object of(EventContext eventContext, Iterator iterator, ComponentLocation originatingLocation);
}
