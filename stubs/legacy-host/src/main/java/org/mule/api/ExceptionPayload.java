// Stand-in for the older-generation host's org.mule.api.ExceptionPayload: called members only.
package org.mule.api;

/** The exception a message carries after a failed step. */
public interface ExceptionPayload extends java.io.Serializable {
    Throwable getException();
}
