// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig: called members only.
package org.mule.runtime.core.api.streaming.bytes;

import org.mule.runtime.api.util.DataSize;
import org.mule.runtime.api.util.DataUnit;
/** Settings of a file-store byte buffer: how much stays in memory (in buckets) before the rest goes to a file. */
public final class FileStoreCursorStreamConfig {
  private static final int MAX_BUCKET_SIZE = 8 * 1024;
  private final DataSize maxInMemorySize;
  private final boolean eagerRead;
  public FileStoreCursorStreamConfig(DataSize maxInMemorySize, boolean eagerRead) {
    this.maxInMemorySize = maxInMemorySize;
    this.eagerRead = eagerRead;
  }
  public FileStoreCursorStreamConfig(DataSize maxInMemorySize) { this(maxInMemorySize, false); }
  public static FileStoreCursorStreamConfig getDefault(boolean eagerRead) {
    return new FileStoreCursorStreamConfig(new DataSize(512, DataUnit.KB), eagerRead);
  }
  public DataSize getMaxInMemorySize() { return maxInMemorySize; }
  public boolean isEagerRead() { return eagerRead; }
  /** The memory is split into equal buckets that add up to exactly the in-memory size. */
  public int getBucketSize() {
    int size = maxInMemorySize.toBytes();
    return size > MAX_BUCKET_SIZE && size % MAX_BUCKET_SIZE == 0 ? MAX_BUCKET_SIZE : size;
  }
  public int getBucketsCount() { return maxInMemorySize.toBytes() / getBucketSize(); }
}
