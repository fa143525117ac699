// Stand-in for the older-generation host's org.mule.serialization.internal.JavaObjectSerializer: called members only.
package org.mule.serialization.internal;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.util.SerializationUtils;

/** The host's default serializer: Java serialization. */
public class JavaObjectSerializer implements ObjectSerializer {
    public byte[] serialize(Object object) { return SerializationUtils.serialize((Serializable) object); }
    public void serialize(Object object, OutputStream out) {
        try { out.write(serialize(object)); } catch (java.io.IOException e) { throw new org.mule.api.serialization.SerializationException("write failed", e); }
    }
    @SuppressWarnings("unchecked") public <T> T deserialize(byte[] bytes) { return (T) SerializationUtils.deserialize(bytes); }
    @SuppressWarnings("unchecked") public <T> T deserialize(InputStream in) {
        try { return (T) SerializationUtils.deserialize(in.readAllBytes()); } catch (java.io.IOException e) { throw new org.mule.api.serialization.SerializationException("read failed", e); }
    }
}
