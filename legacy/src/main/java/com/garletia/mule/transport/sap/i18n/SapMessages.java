/*
 * Builds localized connector messages from the "sap" resource bundle. Each static method picks a
 * numbered bundle entry and fills its placeholders with its arguments in the order passed, using
 * one shared factory instance.
 */
package com.garletia.mule.transport.sap.i18n;

import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.ClassUtils;

public class SapMessages extends MessageFactory {
    private static final SapMessages factory = new SapMessages();

    private static final String BUNDLE_PATH = getBundlePath("sap"); //$NON-NLS-1$

    public static Message checkTransformer(String string, Class<?> clazz, String name) {
        // The class is reduced to its simple name before formatting, so the message never shows
        // the package.
        return factory.createMessage(BUNDLE_PATH, 1, string, ClassUtils.getSimpleName(clazz), name);
    }

    public static Message cannotCreateJCoServer(String serverName, String serverType) {
        // The numeric id selects the bundle entry, so renumbering here or in the bundle breaks the
        // match.
        return factory.createMessage(BUNDLE_PATH, 2, serverName, serverType);
    }

    public static Message functionErrorResponse(String functionName, String type, String message) {
        return factory.createMessage(BUNDLE_PATH, 3, functionName, type, message);
    }
    
    public static Message invalidSapXml(String objectName, String type, String message) {
        return factory.createMessage(BUNDLE_PATH, 4, objectName, type, message);
    }
}
