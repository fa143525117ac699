// Stand-in for the older-generation host's org.mule.util.SerializationUtils: called members only.
package org.mule.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import org.mule.api.serialization.SerializationException;

/** Java serialization. */
public class SerializationUtils {
    public static byte[] serialize(Serializable object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(object, out);
        return out.toByteArray();
    }
    public static Object deserialize(byte[] bytes) { return readFrom(new ByteArrayInputStream(bytes)); }
    private static void writeTo(Object object, OutputStream out) {
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) { oos.writeObject(object); }
        catch (java.io.IOException e) { throw new SerializationException("Could not serialize " + object, e); }
    }
    private static Object readFrom(InputStream in) {
        try (ObjectInputStream ois = new ObjectInputStream(in) {
            @Override protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
                try { return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader()); }
                catch (ClassNotFoundException e) { return super.resolveClass(desc); }
            }
        }) { return ois.readObject(); }
        catch (java.io.IOException | ClassNotFoundException e) { throw new SerializationException("Could not deserialize", e); }
    }
}
