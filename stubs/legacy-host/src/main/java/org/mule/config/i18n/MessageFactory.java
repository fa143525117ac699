// Stand-in for the older-generation host's org.mule.config.i18n.MessageFactory: called members only.
package org.mule.config.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Makes messages from a bundle "META-INF/services/org/mule/i18n/NAME-messages" (text by code); a missing bundle or code gives the code and arguments. */
public class MessageFactory {
    protected static String getBundlePath(String bundleName) {
        return "META-INF.services.org.mule.i18n." + bundleName + "-messages";
    }
    public static Message createStaticMessage(String message) { return new Message(message, -1); }
    public static Message createStaticMessage(String format, Object... args) { return new Message(String.format(format, args), -1); }
    protected Message createMessage(String bundlePath, int code, Object... args) {
        return new Message(getString(bundlePath, code, args), code);
    }
    protected String getString(String bundlePath, int code, Object... args) {
        try {
            String pattern = ResourceBundle.getBundle(bundlePath).getString(String.valueOf(code));
            return MessageFormat.format(pattern, args);
        } catch (MissingResourceException e) {
            StringBuilder b = new StringBuilder("[" + code + "]");
            for (Object a : args) b.append(' ').append(a);
            return b.toString();
        }
    }
}
