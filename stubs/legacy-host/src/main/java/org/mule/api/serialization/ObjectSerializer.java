// Stand-in for the older-generation host's org.mule.api.serialization.ObjectSerializer: called members only.
package org.mule.api.serialization;

import java.io.InputStream;
import java.io.OutputStream;

public interface ObjectSerializer {
    byte[] serialize(Object object) throws SerializationException;
    void serialize(Object object, OutputStream out) throws SerializationException;
    <T> T deserialize(byte[] bytes) throws SerializationException;
    <T> T deserialize(InputStream inputStream) throws SerializationException;
}
