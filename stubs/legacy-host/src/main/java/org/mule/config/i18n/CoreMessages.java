// Stand-in for the older-generation host's org.mule.config.i18n.CoreMessages: called members only.
package org.mule.config.i18n;

import java.io.Serializable;

/**
 * These texts are fixed English here, unlike the host's CoreMessages, which reads each text by its
 * code from the core message bundle.
 */
public class CoreMessages extends MessageFactory {
    public static Message createStaticMessage(String message) { return MessageFactory.createStaticMessage(message); }
    public static Message noTransformerFoundForMessage(Object source, Object result) { return new Message("No transformer found from " + source + " to " + result, 237); }
    public static Message failedToCreate(String what) { return new Message("Failed to create " + what, 65); }
    public static Message objectAlreadyExists(String key) { return new Message("Object with key \"" + key + "\" already exists", 101); }
    public static Message objectNotFound(Serializable key) { return new Message("Object not found: " + key, 53); }
    public static Message initialisationFailure(String what) { return new Message("Initialisation failure: " + what, 92); }
    public static Message objectIsNull(String what) { return new Message(what + " is null", 3); }
    public static Message transformFailed(String from, String to) { return new Message("Failed to transform from \"" + from + "\" to \"" + to + "\"", 56); }
    public static Message cannotLoadFromClasspath(String name) { return new Message("Failed to load \"" + name + "\" from classpath or file system", 122); }
}
