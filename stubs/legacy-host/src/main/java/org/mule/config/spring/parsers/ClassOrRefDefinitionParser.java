// Stand-in for the older-generation host's org.mule.config.spring.parsers.ClassOrRefDefinitionParser: an element
// naming a class (attribute "class") or a bean ("ref"), set on the enclosing bean's property of the given name.
package org.mule.config.spring.parsers;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ClassOrRefDefinitionParser implements BeanDefinitionParser {
    private final String property;

    public ClassOrRefDefinitionParser(String property) {
        this.property = property;
    }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinition parent = parserContext.getContainingBeanDefinition();
        Object value = element.hasAttribute("ref") ? new RuntimeBeanReference(element.getAttribute("ref"))
                : BeanDefinitionBuilder.genericBeanDefinition(element.getAttribute("class")).getBeanDefinition();
        if (parent != null) parent.getPropertyValues().add(property, value);
        return null;
    }
}
