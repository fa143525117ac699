// Stand-in for the runtime host type org.mule.runtime.api.streaming.CursorProvider: called members only.
package org.mule.runtime.api.streaming;

import org.mule.runtime.api.component.location.ComponentLocation;
public interface CursorProvider<T extends Cursor> {
  T openCursor();
  void close();
  void releaseResources();
  boolean isClosed();
  default ComponentLocation getOriginatingLocation() { return null; }
}
