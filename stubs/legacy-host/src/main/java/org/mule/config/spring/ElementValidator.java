// Stand-in for the older-generation host's org.mule.config.spring.ElementValidator: checks an element before it is parsed.
package org.mule.config.spring;

import org.w3c.dom.Element;

public interface ElementValidator {
    void validate(Element element);
}
