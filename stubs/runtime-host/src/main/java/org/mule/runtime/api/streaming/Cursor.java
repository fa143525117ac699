// Stand-in for the runtime host type org.mule.runtime.api.streaming.Cursor: called members only.
package org.mule.runtime.api.streaming;

import java.io.Closeable;
import java.io.IOException;
public interface Cursor extends Closeable {
  long getPosition();
  void seek(long position) throws IOException;
  void release();
  boolean isReleased();
  CursorProvider getProvider();
}
