// Stand-in for the older-generation host's org.mule.api.serialization.SerializationException: called members only.
package org.mule.api.serialization;

public class SerializationException extends RuntimeException {
    public SerializationException(String message) { super(message); }
    public SerializationException(String message, Throwable cause) { super(message, cause); }
}
