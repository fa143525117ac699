// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.bytes.ByteBufferManager: called members only.
package org.mule.runtime.core.api.streaming.bytes;

import java.nio.ByteBuffer;
public interface ByteBufferManager {
  ByteBuffer allocate(int capacity);
  void deallocate(ByteBuffer byteBuffer);
  default ManagedByteBufferWrapper allocateManaged(int capacity) {
    return new ManagedByteBufferWrapper(allocate(capacity), w -> deallocate(w.getDelegate()));
  }
}
