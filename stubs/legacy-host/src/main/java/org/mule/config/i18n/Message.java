// Stand-in for the older-generation host's org.mule.config.i18n.Message: called members only.
package org.mule.config.i18n;

import java.io.Serializable;

/** A resolved, numbered text. */
public class Message implements Serializable {
    private final int code;
    private final String message;
    public Message(String message, int code) { this.message = message; this.code = code; }
    public int getCode() { return code; }
    public String getMessage() { return message; }
    @Override public String toString() { return message; }
}
