// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory: called members only.
package org.mule.runtime.core.api.streaming.bytes;

import java.io.InputStream;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.EventContext;
public interface CursorStreamProviderFactory {
  /** Gives a repeatable provider over the stream, or the stream itself. */
  Object of(EventContext eventContext, InputStream inputStream, ComponentLocation originatingLocation);
}
