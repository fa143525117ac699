// Stand-in for the older-generation host's org.mule.config.spring.parsers.generic.TextDefinitionParser: called members only.
package org.mule.config.spring.parsers.generic;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** The element's text is set on the enclosing bean through the given property. */
public class TextDefinitionParser implements BeanDefinitionParser {
    private final String setterMethod;
    private final boolean requireCdata;

    public TextDefinitionParser(String setterMethod, boolean requireCdata) {
        this.setterMethod = setterMethod;
        this.requireCdata = requireCdata;
    }

    public String getSetterMethod() { return setterMethod; }

    public String getText(Element element) { return element.getTextContent().trim(); }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinition parent = parserContext.getContainingBeanDefinition();
        if (parent != null) parent.getPropertyValues().add(setterMethod, getText(element));
        return null;
    }
}
