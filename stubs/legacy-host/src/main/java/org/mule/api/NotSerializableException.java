// Stand-in for the older-generation host's org.mule.api.NotSerializableException: called members only.
package org.mule.api;

public class NotSerializableException extends java.io.NotSerializableException {
    public NotSerializableException(String message) { super(message); }
}
