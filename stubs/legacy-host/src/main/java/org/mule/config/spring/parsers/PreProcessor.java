// Stand-in for the older-generation host's org.mule.config.spring.parsers.PreProcessor: called members only.
package org.mule.config.spring.parsers;

import org.w3c.dom.Element;

public interface PreProcessor {
    void preProcess(Element element);
}
