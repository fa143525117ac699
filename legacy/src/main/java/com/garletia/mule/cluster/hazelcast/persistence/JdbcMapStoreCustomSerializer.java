package com.garletia.mule.cluster.hazelcast.persistence;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.serialization.SerializationException;
import org.mule.util.SerializationUtils;

/**
 * Turns map values into the bytes the JDBC map store keeps in its data column, and back. Classes
 * are resolved with the thread's context class loader, so application classes stored by a member
 * can be read back by another.
 */
public class JdbcMapStoreCustomSerializer implements ObjectSerializer
{
    @Override
    public byte[] serialize(Object object) throws SerializationException
    {
        // The cast makes a non-Serializable value throw ClassCastException, not
        // SerializationException.
        return SerializationUtils.serialize((Serializable) object);
    }

    @Override
    public void serialize(Object object, OutputStream out) throws SerializationException
    {
        try
        {
            // The whole value is serialized into memory before writing; the stream is neither
            // flushed nor closed here.
            out.write(serialize(object));
        }
        catch (java.io.IOException e)
        {
            throw new SerializationException("Could not write " + object, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(byte[] bytes) throws SerializationException
    {
        return (T) SerializationUtils.deserialize(bytes);
    }

    @Override
    public <T> T deserialize(InputStream inputStream) throws SerializationException
    {
        try
        {
            // Reads the stream to its end and buffers all of it before deserializing.
            return deserialize(inputStream.readAllBytes());
        }
        catch (java.io.IOException e)
        {
            throw new SerializationException("Could not read", e);
        }
    }
}
