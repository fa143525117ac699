// Stand-in for the older-generation host's org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate: parses
// an element with its namespace's handler, registers the bean it gives under the element's id (unless the parser marks
// it MULE_NO_REGISTRATION), then parses the element's children the same way (unless marked MULE_NO_RECURSE). Plain
// Spring <bean> elements met on the way are registered as beans.
package org.mule.config.spring;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MuleHierarchicalBeanDefinitionParserDelegate extends BeanDefinitionParserDelegate {
    public static final String MULE_NO_RECURSE = MuleHierarchicalBeanDefinitionParserDelegate.class.getName() + ".MULE_NO_RECURSE";
    public static final String MULE_NO_REGISTRATION = MuleHierarchicalBeanDefinitionParserDelegate.class.getName() + ".MULE_NO_REGISTRATION";

    private final ElementValidator[] elementValidators;

    public MuleHierarchicalBeanDefinitionParserDelegate(XmlReaderContext readerContext, DefaultBeanDefinitionDocumentReader spring) {
        this(readerContext, spring, new ElementValidator[0]);
    }

    public MuleHierarchicalBeanDefinitionParserDelegate(XmlReaderContext readerContext, DefaultBeanDefinitionDocumentReader spring, ElementValidator... elementValidators) {
        super(readerContext);
        this.elementValidators = elementValidators;
    }

    @Override
    public BeanDefinition parseCustomElement(Element element, BeanDefinition parent) {
        for (ElementValidator validator : elementValidators) validator.validate(element);
        if (isDefaultNamespace(element)) {
            BeanDefinitionHolder holder = parseBeanDefinitionElement(element, parent);
            if (holder == null) return null;
            BeanDefinitionReaderUtils.registerBeanDefinition(holder, getReaderContext().getRegistry());
            return holder.getBeanDefinition();
        }
        BeanDefinition bean = super.parseCustomElement(element, parent);
        if (bean != null && bean.getAttribute(MULE_NO_REGISTRATION) == null) {
            String name = element.getAttribute("id");
            if (!name.isEmpty() && !getReaderContext().getRegistry().containsBeanDefinition(name)) {
                getReaderContext().getRegistry().registerBeanDefinition(name, bean);
            }
        }
        if (bean == null || bean.getAttribute(MULE_NO_RECURSE) == null) {
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof Element) parseCustomElement((Element) child, bean);
            }
        }
        return bean;
    }
}
