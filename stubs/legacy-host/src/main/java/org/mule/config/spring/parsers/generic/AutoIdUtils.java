// Stand-in for the older-generation host's org.mule.config.spring.parsers.generic.AutoIdUtils: called members only.
package org.mule.config.spring.parsers.generic;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

public class AutoIdUtils {
    private static final AtomicInteger counter = new AtomicInteger();

    /** Gives the element a unique id when it has none. */
    public static void ensureUniqueId(Element element, String type) {
        if (!element.hasAttribute("id") || element.getAttribute("id").isEmpty()) element.setAttribute("id", getUniqueName(element, type));
    }

    /** A name no other element of the configuration has: the prefix, the element's local name and a number. */
    public static String getUniqueName(Element element, String type) {
        return "." + type + ":" + element.getLocalName() + "." + counter.incrementAndGet();
    }
}
