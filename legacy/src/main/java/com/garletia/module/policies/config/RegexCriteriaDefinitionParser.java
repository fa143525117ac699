/*
 * Builds a definition of the configured criteria class, with its regex property taken from the
 * element's regex attribute; the namespace handler creates one instance per criteria class.
 */
package com.garletia.module.policies.config;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RegexCriteriaDefinitionParser implements BeanDefinitionParser
{

    private Class criteriaClass;

    public RegexCriteriaDefinitionParser(Class criteriaClass)
    {
        this.criteriaClass = criteriaClass;
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Gives the element a unique id, based on its local name, if it has none.
        AutoIdUtils.ensureUniqueId(element,element.getLocalName() );
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(criteriaClass);
        // A missing regex attribute gives an empty string, per DOM getAttribute.
        builder.addPropertyValue("regex", element.getAttribute("regex"));
        // Sets the Mule no-registration flag, since the pointcut parser embeds this definition
        // inline in its criteria list.
        builder.getBeanDefinition().setAttribute("org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_REGISTRATION", true);

        return builder.getBeanDefinition();
    }
}
