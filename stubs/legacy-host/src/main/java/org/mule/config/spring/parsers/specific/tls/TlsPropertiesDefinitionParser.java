// Stand-in for the older-generation host's TLS element parsers (org.mule.config.spring.parsers.specific.tls): called members only.
package org.mule.config.spring.parsers.specific.tls;

import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/** A TLS child element: each of its attributes sets the named property of the enclosing connector. */
abstract class TlsPropertiesDefinitionParser implements BeanDefinitionParser {
    private final Map<String, String> properties;
    TlsPropertiesDefinitionParser(Map<String, String> attributeToProperty) { this.properties = attributeToProperty; }
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinition connector = parserContext.getContainingBeanDefinition();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            String property = properties.get(a.getLocalName() != null ? a.getLocalName() : a.getName());
            if (property != null && connector != null) connector.getPropertyValues().add(property, a.getValue());
        }
        return null;
    }
}
