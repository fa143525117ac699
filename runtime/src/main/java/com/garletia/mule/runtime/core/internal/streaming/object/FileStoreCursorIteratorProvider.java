package com.garletia.mule.runtime.core.internal.streaming.object;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.api.streaming.object.CursorIterator;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.core.api.streaming.object.FileStoreCursorIteratorConfig;
import org.mule.runtime.core.internal.streaming.TempBufferFileUtils;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

/**
 * A repeatable iterator: the items read from the wrapped iterator are kept, the first ones in memory up to the configured
 * count, the rest serialized into a temporary file, so every cursor can go over all of them again.
 */
public class FileStoreCursorIteratorProvider implements CursorIteratorProvider {

  private final Iterator<?> delegate;
  private final int maxInMemoryInstances;
  private final ObjectSerializer objectSerializer;
  private final ComponentLocation originatingLocation;
  private final List<Object> inMemory = new ArrayList<>();
  /**
   * Each entry is {position, length} of one serialized item in the file. Entry i is item
   * inMemory.size() + i.
   */
  private final List<long[]> fileEntries = new ArrayList<>();
  private File file;
  private RandomAccessFile fileStore;
  private boolean closed;

  public FileStoreCursorIteratorProvider(Iterator<?> delegate, FileStoreCursorIteratorConfig config,
                                         ObjectSerializer objectSerializer, ComponentLocation originatingLocation) {
    this.delegate = delegate;
    this.maxInMemoryInstances = config.getMaxInMemoryInstances();
    this.objectSerializer = objectSerializer;
    this.originatingLocation = originatingLocation;
  }

  /**
   * Indexes run through the in-memory items first, then the file entries.
   */
  private synchronized int size() {
    return inMemory.size() + fileEntries.size();
  }

  /**
   * Whether there is an item at the index, reading it from the wrapped iterator if it wasn't yet.
   */
  private synchronized boolean fetch(int index) {
    // Reads only as far as the index needs. With a maximum of 2 and index 3, items 0 and 1 stay in
    // memory and 2 and 3 go to the file.
    while (size() <= index) {
      if (!delegate.hasNext()) {
        return false;
      }
      Object item = delegate.next();
      // Once memory is full every later item goes to the file, so memory always holds a prefix.
      if (inMemory.size() < maxInMemoryInstances) {
        inMemory.add(item);
      } else {
        store(item);
      }
    }
    return true;
  }

  private void store(Object item) {
    try {
      // The file is created only when the first item exceeds the in-memory maximum.
      if (fileStore == null) {
        file = TempBufferFileUtils.createBufferFile("object-stream-buffer");
        fileStore = new RandomAccessFile(file, "rw");
      }
      byte[] bytes = objectSerializer.getInternalProtocol().serialize(item);
      // Appends at the end; the length before writing is the item's start.
      long position = fileStore.length();
      fileStore.seek(position);
      fileStore.write(bytes);
      fileEntries.add(new long[] {position, bytes.length});
    } catch (IOException e) {
      throw new MuleRuntimeException(createStaticMessage("Could not write in object file store"), e);
    }
  }

  private synchronized Object get(int index) {
    if (index < inMemory.size()) {
      return inMemory.get(index);
    }
    long[] entry = fileEntries.get(index - inMemory.size());
    try {
      // A single item can be at most Integer.MAX_VALUE bytes.
      byte[] bytes = new byte[(int) entry[1]];
      // All cursors share one file handle; synchronized keeps this seek and read together.
      fileStore.seek(entry[0]);
      fileStore.readFully(bytes);
      return objectSerializer.getInternalProtocol().deserialize(bytes);
    } catch (IOException e) {
      throw new MuleRuntimeException(createStaticMessage("Could not read from object file store"), e);
    }
  }

  @Override
  public CursorIterator openCursor() {
    if (closed) {
      throw new IllegalStateException("Cannot open a new cursor on a closed iterator");
    }
    return new CursorIterator<Object>() {

      private long position = 0;
      private boolean released = false;

      @Override
      public boolean hasNext() {
        // A released cursor reports no more items without reading further.
        return !released && fetch((int) position);
      }

      @Override
      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return get((int) position++);
      }

      @Override
      public long getPosition() {
        return position;
      }

      @Override
      public void seek(long position) {
        // Not checked against the item count; seeking past the end only makes hasNext read further
        // from the wrapped iterator.
        this.position = position;
      }

      @Override
      public void release() {
        // Releases only this cursor; the provider and its stored items stay.
        released = true;
      }

      @Override
      public boolean isReleased() {
        return released;
      }

      @Override
      public CursorProvider getProvider() {
        return FileStoreCursorIteratorProvider.this;
      }

      @Override
      public void close() {
        release();
      }
    };
  }

  @Override
  public void close() {
    // Only stops new cursors; existing cursors and stored items remain until releaseResources.
    closed = true;
  }

  @Override
  public synchronized void releaseResources() {
    inMemory.clear();
    fileEntries.clear();
    if (fileStore != null) {
      try {
        fileStore.close();
      } catch (IOException e) {
        // the file is deleted below anyway
      }
      // The handle is closed first, then the temporary file is deleted.
      file.delete();
      fileStore = null;
    }
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public ComponentLocation getOriginatingLocation() {
    return originatingLocation;
  }
}
