// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.bytes.InputStreamBuffer: called members only.
package org.mule.runtime.core.internal.streaming.bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
public interface InputStreamBuffer {
  /** Copies up to length bytes from the given position into destination; -1 when the stream has no more. */
  int get(ByteBuffer destination, long position, int length);
  int consumeForwardData() throws IOException;
  void close();
}
