package com.garletia.mule.runtime.core.internal.streaming.bytes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig;
import org.mule.runtime.core.api.streaming.bytes.ManagedByteBufferWrapper;
import org.mule.runtime.core.internal.streaming.TempBufferFileUtils;
import org.mule.runtime.core.internal.streaming.bytes.AbstractInputStreamBuffer;

/**
 * Implementation of {@link InputStreamBuffer} which implements an off-heap buffering strategy.
 * <br/>
 * This implementation consumes the underlying stream into a rolling buffer made of {@code bucketSize} long buckets, holding
 * up to {@code maxInMemorySize} bytes. When the rolling buffer overflows, its contents are persisted into a file store and the
 * buckets are released, so that the rolling buffer can move forward.
 * <br/>
 * Data which lies behind the current rolling buffer is read back from the file store.
 */
public class FileStoreInputStreamBuffer extends AbstractInputStreamBuffer {

  /**
   * Parallel to bufferBuckets. The same index holds the wrapper needed to release a bucket and the
   * buffer holding its data.
   */
  private final ManagedByteBufferWrapper[] managedBufferBuckets;
  private final ByteBuffer[] bufferBuckets;

  /**
   * Seek followed by read or write is not atomic on the shared RandomAccessFile. Readers holding
   * only the read lock can reach getBackwardsData at the same time.
   */
  private final Lock fileStoreLock = new ReentrantLock();

  private final int maxInMemorySize;
  private final int bucketSize;

  /**
   * Lazy, so the temporary file is created only once the in-memory window is first persisted.
   */
  private final LazyValue<Pair<File, RandomAccessFile>> fileStore;
  /**
   * Absolute stream positions covered by the in-memory buckets. Starts at 0 and advances by
   * maxInMemorySize on every recycle.
   */
  private Range rollingBufferRange;

  /**
   * Bytes currently held in memory, counted from the start of rollingBufferRange.
   */
  private int bufferLoad = 0;
  private int topBucketIndex = 0;
  /**
   * Bytes persisted so far. This is both the file's length and the next write offset. File offsets
   * equal absolute stream positions because the first window starts at 0.
   */
  private long fileStoreTopPosition = 0;

  /**
   * Creates a new instance
   *
   * @param stream a non null {@link InputStream} from which to read data
   * @param config the {@link FileStoreCursorStreamConfig} that defines the configuration parameters
   */
  public FileStoreInputStreamBuffer(InputStream stream, FileStoreCursorStreamConfig config, ByteBufferManager bufferManager) {
    super(stream, bufferManager, config.isEagerRead());
    this.maxInMemorySize = config.getMaxInMemorySize().toBytes();
    this.bucketSize = config.getBucketSize();
    this.managedBufferBuckets = new ManagedByteBufferWrapper[config.getBucketsCount()];
    this.bufferBuckets = new ByteBuffer[config.getBucketsCount()];
    this.rollingBufferRange = new Range(0L, maxInMemorySize);
    this.fileStore = createFileStore();
  }

  /**
   * creates a lazy initialized value that creates a temporary file and a RandomAccessFile that references it.
   *
   * @return a {@link LazyValue} which holds the {@link Pair} of {@link File} and {@link RandomAccessFile}
   */
  protected LazyValue<Pair<File, RandomAccessFile>> createFileStore() {
    return new LazyValue<>(() -> {
      File bufferFile;
      try {
        bufferFile = TempBufferFileUtils.createBufferFile("stream-buffer");
      } catch (IOException e) {
        throw new RuntimeException(String.format("Error creating buffer file: %s - %s", e.getClass().getName(), e.getMessage()));
      }

      try {
        return new Pair<>(bufferFile, new RandomAccessFile(bufferFile, "rw"));
      } catch (FileNotFoundException e) {
        throw new RuntimeException(String.format("Buffer file %s was just created but now it doesn't exist",
                                                 bufferFile.getAbsolutePath()));
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ByteBuffer doGet(long position, int length) {
    final Range requiredRange = new Range(position, position + length);

    // Fast path under the read lock. On a miss the write lock is taken and the lookup repeated,
    // since another thread may have consumed the data in between.
    readLock.lock();
    try {
      ByteBuffer current = getFromCurrentData(requiredRange, length);
      if (current != null) {
        return current;
      }
    } finally {
      readLock.unlock();
    }

    writeLock.lock();
    try {
      ByteBuffer refetch = getFromCurrentData(requiredRange, length);
      if (refetch != null) {
        return refetch;
      }

      // Pulls one chunk at a time until the requested data is buffered. Null means the stream has
      // no more data.
      while (true) {
        if (streamFullyConsumed) {
          return null;
        }

        int read = consumeForwardData();
        if (read < 0) {
          return null;
        }

        refetch = getFromCurrentData(requiredRange, length);
        if (refetch != null) {
          return refetch;
        }
      }
    } catch (IOException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Exception found while consuming stream"), e);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * If the required position is behind the current {@link #rollingBufferRange}, then it calls {@link #getBackwardsData(Range, int)}
   * Else it copies the required data into a new {@link ByteBuffer} which is then returned.
   * <p/>
   * If the data has not yet been consumed and buffered, then this method returns {@code null}
   *
   * @param requiredRange a {@link Range} with the positions which the caller wants to read
   * @param length the length of the data that is being requested
   * @return a non-null {@link ByteBuffer} with the requested data if available or {@code null} if not
   */
  private ByteBuffer getFromCurrentData(Range requiredRange, int length) {
    final long requiredStart = requiredRange.getStart();
    if (requiredRange.isBehind(rollingBufferRange) && fileStoreTopPosition > requiredStart) {

      return getBackwardsData(requiredRange, length);
    }

    // Request starts in persisted data but runs into the window. Only the persisted part is
    // returned. Example: window start 1000, fileStoreTopPosition 1000, request 990 for 30 gives 10
    // bytes from the file.
    if (requiredStart < rollingBufferRange.getStart() && fileStoreTopPosition > requiredStart) {
      requiredRange = new Range(requiredStart,
                                requiredStart + Math.min(length, fileStoreTopPosition - requiredStart));

      return getBackwardsData(requiredRange, Math.min(length, requiredRange.length()));
    }

    // Copies at most what is loaded. Example: window start 1000, bufferLoad 200, request 1150 for
    // 100 gives offset 150 and 50 bytes.
    if (rollingBufferRange.contains(requiredRange) && (rollingBufferRange.getStart() + bufferLoad) > requiredStart) {
      final long startCopyPosition = requiredStart - rollingBufferRange.getStart();
      return copy(startCopyPosition, Math.toIntExact(Math.min(length, bufferLoad - startCopyPosition)));
    }

    final Range overlap = rollingBufferRange.overlap(requiredRange, bufferLoad);

    if (overlap != null) {
      return copy(overlap.getStart() - rollingBufferRange.getStart(), overlap.length());
    }

    // Not buffered yet, so the caller must consume more.
    return null;
  }

  /**
   * Reads the data for the provided {@code requiredRange} and {@code length} from the file store.
   *
   * @param requiredRange a {@link Range} with the positions which the caller wants to read
   * @param length the length of the data to be copied
   * @return a {@link ByteBuffer}, or {@code null} if nothing could be read
   */
  private ByteBuffer getBackwardsData(Range requiredRange, int length) {
    fileStoreLock.lock();
    try {
      RandomAccessFile fileStore = this.fileStore.get().getSecond();
      fileStore.seek(requiredRange.getStart());
      ByteBuffer buffer = ByteBuffer.allocate(length);
      // May read fewer bytes than requested. The limit trims the buffer to what was actually read.
      int bytesRead = fileStore.read(buffer.array(), 0, length);
      if (bytesRead <= 0) {
        return null;
      }

      buffer.limit(bytesRead);
      return buffer;
    } catch (Exception e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not read from file store"), e);
    } finally {
      fileStoreLock.unlock();
    }
  }

  /**
   * Persists the current rolling buffer contents in the file store and then resets it.
   * <p/>
   * The rolling buffer range then advances by {@code maxInMemorySize}
   */
  private void recycleRollingBuffer() {
    // Must run before bufferLoad is reset, because persisting skips an empty load.
    persistInFileStore(true);
    bufferLoad = 0;
    topBucketIndex = 0;
    rollingBufferRange = rollingBufferRange.advance(maxInMemorySize);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int consumeForwardData() throws IOException {
    return consumeForwardData(true);
  }

  /**
   * Consumes the next chunk of the stream into the top bucket of the rolling buffer.
   *
   * @param recycleIfOverflow if {@code true}, then the internal buffer will be purged to disk when overflown. If {@code false},
   *        then this method will return -1 in that case
   */
  private int consumeForwardData(boolean recycleIfOverflow) throws IOException {
    // copy passes false because recycling would null the buckets and move the window under the
    // offset its caller derived.
    if (bufferLoad >= maxInMemorySize) {
      if (!recycleIfOverflow) {
        return -1;
      }

      recycleRollingBuffer();
    }

    boolean createNewBucket = false;
    ByteBuffer bucket = bufferBuckets[topBucketIndex];

    if (bucket == null) {
      // first write to the buffer
      createNewBucket = true;
    } else if (bucket.limit() == bucket.capacity()) {
      // did we overflow the current bucket?
      topBucketIndex++;

      // After the recycle topBucketIndex is 0, so the new bucket takes slot 0.
      if (topBucketIndex == bufferBuckets.length) {
        // did we overflow the current rolling buffer?
        recycleRollingBuffer();
      }

      createNewBucket = true;
    }

    // get a new bucket, either because we have no bucket yet or because we overflowed the last one
    if (createNewBucket) {
      ManagedByteBufferWrapper managedBucket = bufferManager.allocateManaged(bucketSize);
      bucket = managedBucket.getDelegate();
      managedBufferBuckets[topBucketIndex] = managedBucket;
      bufferBuckets[topBucketIndex] = bucket;
    }

    final int limit = bucket.limit();
    final int position = bucket.position();

    // adjust limit and position properly
    bucket.limit(bucket.capacity());
    // A partly filled bucket is in read mode, with its limit marking the end of its data. Writing
    // resumes at that limit so new bytes are appended.
    if (limit != bucket.capacity()) {
      bucket.position(limit);
    }

    int result = consumeStream(bucket);

    if (result >= 0) {
      // something was actually consumed
      bucket.flip();
      bufferLoad += result;
    } else {
      // reset to last known good configuration
      bucket.limit(limit);
      bucket.position(position);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ByteBuffer copy(long position, int length) {
    // position is relative to the window start. Example: bucketSize 8192 and position 20000 give
    // bucket 2 and offset 3616.
    final int bucketIndex = (int) position / bucketSize;
    ByteBuffer b = bufferBuckets[bucketIndex];

    if (b == null) {
      try {
        // The bucket is not allocated yet. Consumes without recycling. 0 or -1 returns null.
        if (consumeForwardData(false) <= 0) {
          return null;
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      b = bufferBuckets[bucketIndex];
    }

    int offset = Math.toIntExact(position) - (bucketIndex * bucketSize);
    // No bytes past this offset have been buffered yet.
    if (offset == b.limit()) {
      return null;
    }

    // Once the stream is exhausted the bucket no longer changes, so a slice sharing its array
    // replaces the copy. This is used only when the request fits inside this bucket.
    if (streamFullyConsumed && offset + length < b.limit()) {
      return ByteBuffer.wrap(b.array(), offset, Math.min(length, b.limit() - offset)).slice();
    }

    final byte[] copy = new byte[length];
    int copied = Math.min(length, b.limit() - offset);
    System.arraycopy(b.array(), offset, copy, 0, copied);

    int currentBucket = bucketIndex + 1;
    // Continues into the following buckets until the request is filled or an unallocated bucket is
    // reached, so the result may be shorter than length.
    while (currentBucket < bufferBuckets.length && copied < length) {
      b = bufferBuckets[currentBucket];

      if (!isActiveBucket(b)) {
        break;
      }

      int len = Math.min(length - copied, b.limit());
      System.arraycopy(b.array(), 0, copy, copied, len);
      copied += len;
      currentBucket++;
    }

    return ByteBuffer.wrap(copy, 0, copied);
  }

  /**
   * Persists the current contents of the rolling buffer into the {@link #fileStore}.
   *
   * @param clear if a value of {@code true} is provided, then the persisted buffer buckets will also be cleared-up
   */
  private void persistInFileStore(boolean clear) {
    // An empty load writes nothing and leaves the file uncreated.
    if (bufferLoad == 0) {
      return;
    }

    fileStoreLock.lock();
    try {
      RandomAccessFile fileStore = this.fileStore.get().getSecond();
      // Appends after previously persisted data.
      fileStore.seek(fileStoreTopPosition);

      for (int i = 0; i < bufferBuckets.length; ++i) {
        ByteBuffer b = bufferBuckets[i];
        if (!isActiveBucket(b)) {
          // Buckets fill in index order, so the first null ends the data.
          return;
        }

        int len = b.limit();
        write(fileStore, b, len);

        if (clear) {
          managedBufferBuckets[i].release();
          managedBufferBuckets[i] = null;
          bufferBuckets[i] = null;
        }

        fileStoreTopPosition += len;
      }
    } catch (IOException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not write in off-heap file store"), e);
    } finally {
      fileStoreLock.unlock();
    }
  }

  protected void write(RandomAccessFile fileStore, ByteBuffer b, int len) throws IOException {
    fileStore.write(b.array(), 0, len);
  }

  private boolean isActiveBucket(ByteBuffer b) {
    return b != null;
  }

  /**
   * Deallocates all allocated buffers and closes and deletes the file store
   */
  @Override
  public void doClose() {
    deallocateBuckets();
    // Calling get() on an uncomputed value would create a file just to delete it.
    if (fileStore.isComputed()) {
      Pair<File, RandomAccessFile> filePair = fileStore.get();
      // Close errors are ignored so the file deletion is still attempted.
      IOUtils.closeQuietly(() -> filePair.getSecond().close());
      deleteBufferFile(filePair.getFirst());
    }
  }

  protected void deleteBufferFile(File bufferFile) {
    bufferFile.delete();
  }

  /**
   * Releases the allocated buckets, stopping at the first unallocated one
   */
  private void deallocateBuckets() {
    // Buckets are allocated in index order, so nothing follows the first null.
    for (ManagedByteBufferWrapper buffer : managedBufferBuckets) {
      if (buffer == null) {
        return;
      }

      buffer.release();
    }
  }
}
