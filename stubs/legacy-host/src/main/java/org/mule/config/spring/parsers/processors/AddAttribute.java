// Stand-in for the older-generation host's org.mule.config.spring.parsers.processors.AddAttribute: called members only.
package org.mule.config.spring.parsers.processors;

import org.mule.config.spring.parsers.PreProcessor;
import org.w3c.dom.Element;

/** Sets an attribute on the element before it is parsed. */
public class AddAttribute implements PreProcessor {
    private final String name;
    private final String value;

    public AddAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void preProcess(Element element) { element.setAttribute(name, value); }
}
