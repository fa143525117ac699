// Stand-in for the runtime host's byte streaming cursor provider.
package org.mule.runtime.api.streaming.bytes;

public interface CursorStreamProvider {

  CursorStream openCursor();
}
