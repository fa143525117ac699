package com.garletia.mule.runtime.core.internal.streaming.bytes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig;

/**
 * A file-store buffer over a stream that reads a file nobody changes: the file itself serves as the store, so nothing is
 * written and nothing deleted.
 */
public class ImmutableFileStoreInputStreamBuffer extends FileStoreInputStreamBuffer {

  /**
   * Still null while the super constructor runs; it is read only inside the lazy value.
   */
  private Supplier<File> fileSupplier;

  public ImmutableFileStoreInputStreamBuffer(InputStream stream, Supplier<File> fileSupplier, FileStoreCursorStreamConfig config,
                                             ByteBufferManager bufferManager) {
    super(stream, config, bufferManager);
    this.fileSupplier = fileSupplier;
  }

  @Override
  protected LazyValue<Pair<File, RandomAccessFile>> createFileStore() {
    // called from the super constructor, so the supplier is read only when the store is first used
    return new LazyValue<>(() -> {
      File file = fileSupplier.get();
      try {
        // Read-only mode, so the file is never changed through the store.
        return new Pair<>(file, new RandomAccessFile(file, "r"));
      } catch (FileNotFoundException e) {
        throw new RuntimeException(String.format("File %s to be streamed doesn't exist", file.getAbsolutePath()));
      }
    });
  }

  @Override
  protected void write(RandomAccessFile fileStore, ByteBuffer b, int len) {
    // the bytes are already in the file, at the same position
  }

  @Override
  protected void deleteBufferFile(File bufferFile) {
    // the file is the user's
  }
}
