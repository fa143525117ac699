/*
 * Builds localized Mule Message objects for tracking log and error text from numbered entries in a
 * resource bundle named after "tracking". Each static method hands its arguments to one shared
 * factory instance, which fills them into the entry for a fixed code.
 */
package com.garletia.mule.tracking.i18n;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;

public class TrackingMessages extends MessageFactory {

    private static final TrackingMessages FACTORY = new TrackingMessages();
    /**
     * Resolved once at class load; each code passed below, 1 through 9, must exist as a key in
     * this bundle or the message text cannot be found.
     */
    private static final String BUNDLE_PATH = getBundlePath("tracking");

    public static Message registeredDefaultConfiguration(boolean enableDefaultEvents) {
        // The boolean is the only parameter filled into entry 1.
        return FACTORY.createMessage(BUNDLE_PATH, 1, enableDefaultEvents);
    }

    public static Message failedToRegisterDefaultConfiguration() {
        return FACTORY.createMessage(BUNDLE_PATH, 2);
    }

    public static Message exceptionWhileFiringEvent(String action, MuleEvent muleEvent) {
        // The event object itself is passed, so its string form appears in the text.
        return FACTORY.createMessage(BUNDLE_PATH, 3, action, muleEvent);
    }

    public static Message errorWhileParsingMetaData(String startEvent, String metaSeparator, String dataSeparator) {
        return FACTORY.createMessage(BUNDLE_PATH, 4, startEvent, metaSeparator, dataSeparator);
    }

    public static Message errorWhileParsingKeyValuePair(String attribute, String separator) {
        return FACTORY.createMessage(BUNDLE_PATH, 5, attribute, separator);
    }

    public static Message exceptionWhileParsingValueExpression(String value, MuleMessage muleMessage) {
        return FACTORY.createMessage(BUNDLE_PATH, 6, value, muleMessage);
    }

    public static Message unrecognizedCustomEventAction(int action) {
        // The int is boxed and filled in as-is, so the text shows the raw action number.
        return FACTORY.createMessage(BUNDLE_PATH, 7, action);
    }

    public static Message exceptionWhileAccessingInheritedTemplate(String uuid) {
        return FACTORY.createMessage(BUNDLE_PATH, 8, uuid);
    }

    public static Message nonExistingInheritedTemplate(String uuid) {
        return FACTORY.createMessage(BUNDLE_PATH, 9, uuid);
    }

}
