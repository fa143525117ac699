// Stand-in for the older-generation host's org.mule.config.spring.parsers.generic.OrphanDefinitionParser: called members only.
package org.mule.config.spring.parsers.generic;

import org.mule.config.spring.parsers.AbstractMuleBeanDefinitionParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** A top-level bean, registered under its id or name (else a generated name). */
public class OrphanDefinitionParser extends AbstractMuleBeanDefinitionParser {
    private final boolean singleton;
    public OrphanDefinitionParser(Class<?> beanClass, boolean singleton) { super(beanClass); this.singleton = singleton; }
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        // Any placement passes here; Mule throws unless the element sits directly under the root
        // element.
        assertMuleParent(element);
        AbstractBeanDefinition bean = parseInternal(element, parserContext);
        String name = getBeanName(element);
        if (name == null || name.isEmpty()) name = parserContext.getReaderContext().generateBeanName(bean);
        parserContext.getRegistry().registerBeanDefinition(name, bean);
        return bean;
    }
    protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
        AbstractBeanDefinition bean = buildBean(element);
        bean.setScope(singleton ? BeanDefinition.SCOPE_SINGLETON : BeanDefinition.SCOPE_PROTOTYPE);
        return bean;
    }
    /** A top-level element needs no enclosing element in this host. */
    protected void assertMuleParent(Element element) { }
}
