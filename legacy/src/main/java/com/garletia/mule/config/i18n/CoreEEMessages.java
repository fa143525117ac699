/*
 * Supplies localized license-failure messages: one shared factory instance builds each Message
 * from a single resource bundle, picking the text by a fixed numeric key for each method.
 */
package com.garletia.mule.config.i18n;

import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;

public class CoreEEMessages extends MessageFactory {
    private final static CoreEEMessages factory = new CoreEEMessages();
    private static final String BUNDLE_PATH = getBundlePath("core-ee");

    public static Message invalidLicense(){
        return factory.createMessage(BUNDLE_PATH, 1);
    }

    public static Message muleHANotEnabledInLicense(){
        return factory.createMessage(BUNDLE_PATH, 2);
    }

    public static Message serviceRegistryNotEnabledInLicense(){
        return factory.createMessage(BUNDLE_PATH, 3);
    }
}
