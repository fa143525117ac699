// Stand-in for the older-generation host's org.mule.config.spring.util.SpringXMLUtils: called members only.
package org.mule.config.spring.util;

import org.w3c.dom.Element;

public class SpringXMLUtils {
    /** The element's name attribute, else its id, else null. */
    public static String getNameOrId(Element element) {
        if (element.hasAttribute("name")) return element.getAttribute("name");
        return element.hasAttribute("id") ? element.getAttribute("id") : null;
    }
}
