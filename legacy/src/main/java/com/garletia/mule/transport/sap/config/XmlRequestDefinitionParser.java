/*
 * Spring XML parser for an element whose text becomes one entry, under the key given to the
 * constructor, in the parent endpoint's properties map. One delegate adds the map entry and a
 * child delegate takes the element's text as its value.
 */
package com.garletia.mule.transport.sap.config;

import org.mule.config.spring.parsers.collection.ChildSingletonMapDefinitionParser;
import org.mule.config.spring.parsers.delegate.AbstractSingleParentFamilyChildDefinitionParser;
import org.mule.config.spring.parsers.generic.TextDefinitionParser;
import org.mule.config.spring.parsers.processors.AddAttribute;

public class XmlRequestDefinitionParser extends AbstractSingleParentFamilyChildDefinitionParser {

    public final static String ENDPOINT_PROPERTIES_ATTRIBUTE = "properties";

    public XmlRequestDefinitionParser(String propertyKey) {
        setReturnFirstResult(false);
        // The pre-processor injects a key attribute holding propertyKey; all other attributes are
        // ignored by default, key is let through and name stays ignored.
        addDelegate(new ChildSingletonMapDefinitionParser(ENDPOINT_PROPERTIES_ATTRIBUTE))
            .registerPreProcessor(new AddAttribute("key", propertyKey))
            .addCollection(ENDPOINT_PROPERTIES_ATTRIBUTE).setIgnoredDefault(true).removeIgnored("key").addIgnored("name");
        addChildDelegate(new TextDefinitionParser("value", true));
    }

}
