/*
 * Serializes a cursor stream provider by opening one cursor and writing its bytes through the
 * inherited writeStream, and deserializes by reading those bytes back into memory. The restored
 * provider is always a ByteArrayCursorStreamProvider, whatever kind was written.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.core.internal.streaming.bytes.ByteArrayCursorStreamProvider;
import org.mule.runtime.core.internal.util.FunctionalUtils;

public class CursorStreamProviderKryoSerializer extends AbstractInputStreamKryoSerializer<CursorStreamProvider> {

  @Override
  public void write(Kryo kryo, Output output, CursorStreamProvider cursorStreamProvider) {
    // Each write opens its own cursor, which the finally block closes even when writing fails.
    InputStream cursor = cursorStreamProvider.openCursor();
    try {
      writeStream(output, cursor);
    } catch (IOException e) {
      // Kryo's write cannot throw checked exceptions, so the IOException is wrapped.
      throw new RuntimeException(e);
    } finally {
      FunctionalUtils.safely(cursor::close);
    }
  }

  @Override
  public CursorStreamProvider read(Kryo kryo, Input input, Class<CursorStreamProvider> type) {
    // The whole content is held in one byte array.
    byte[] content = readBytes(input);
    return new ByteArrayCursorStreamProvider(content);
  }
}
