// Stand-in for the older-generation host's org.mule.config.spring.parsers.generic.ChildDefinitionParser: called members only.
package org.mule.config.spring.parsers.generic;

import org.mule.config.spring.parsers.AbstractMuleBeanDefinitionParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** A bean set on the enclosing element's bean through the given property. */
public class ChildDefinitionParser extends AbstractMuleBeanDefinitionParser {
    private final String setterMethod;
    public ChildDefinitionParser(String setterMethod, Class<?> beanClass) { super(beanClass); this.setterMethod = setterMethod; }
    public String getSetterMethod() { return setterMethod; }
    /** Sets the element's attributes on the bean; subclasses add what else the element holds. */
    protected void parseChild(Element element, ParserContext parserContext, org.springframework.beans.factory.support.BeanDefinitionBuilder builder) {
        builder.getRawBeanDefinition().getPropertyValues().addPropertyValues(buildBean(element).getPropertyValues());
    }
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        org.springframework.beans.factory.support.BeanDefinitionBuilder builder = org.springframework.beans.factory.support.BeanDefinitionBuilder.genericBeanDefinition(beanClass);
        parseChild(element, parserContext, builder);
        AbstractBeanDefinition bean = builder.getBeanDefinition();
        BeanDefinition parent = parserContext.getContainingBeanDefinition();
        if (parent != null) parent.getPropertyValues().add(setterMethod, bean);
        return bean;
    }
}
