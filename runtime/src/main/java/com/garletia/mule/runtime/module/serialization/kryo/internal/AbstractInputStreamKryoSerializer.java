package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Base of the serializers of stream-like values: the stream's content is written as a length and the bytes.
 */
public abstract class AbstractInputStreamKryoSerializer<T> extends Serializer<T> {

  protected void writeStream(Output output, InputStream stream) throws IOException {
    // The stream is read to its end and held in memory, so its content must fit in one array.
    byte[] content = IOUtils.toByteArray(stream);
    output.writeVarInt(content.length, true);
    output.writeBytes(content);
  }

  protected byte[] readBytes(Input input) {
    // Reads the length written by writeStream, then exactly that many bytes.
    int length = input.readVarInt(true);
    return input.readBytes(length);
  }
}
