// Stand-in for the older-generation host's org.mule.config.spring.parsers.collection.ChildMapEntryDefinitionParser: called members only.
package org.mule.config.spring.parsers.collection;

import java.util.HashMap;
import java.util.Map;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** Adds one key/value entry, from two attributes, to a map property of the enclosing bean. */
public class ChildMapEntryDefinitionParser extends ChildDefinitionParser {
    private final String keyAttribute;
    private final String valueAttribute;
    public ChildMapEntryDefinitionParser(String mapName, String keyAttribute, String valueAttribute) {
        super(mapName, HashMap.class);
        this.keyAttribute = keyAttribute; this.valueAttribute = valueAttribute;
    }
    @SuppressWarnings("unchecked")
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinition parent = parserContext.getContainingBeanDefinition();
        if (parent != null) {
            Object current = parent.getPropertyValues().get(getSetterMethod());
            Map<String, String> map = current instanceof Map ? (Map<String, String>) current : new HashMap<>();
            map.put(element.getAttribute(keyAttribute), element.getAttribute(valueAttribute));
            parent.getPropertyValues().add(getSetterMethod(), map);
        }
        return null;
    }
}
