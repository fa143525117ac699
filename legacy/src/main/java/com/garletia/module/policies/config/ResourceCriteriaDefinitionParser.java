/*
 * Turns a resource criteria XML element into a bean definition for Resource, copying its
 * uriTemplateRegex and methodRegex attributes into properties of the same names. The definition is
 * only built and flagged here; the caller decides what to do with it.
 */
package com.garletia.module.policies.config;

import com.garletia.module.policies.pointcut.Resource;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ResourceCriteriaDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Runs before the definition is built, so the element carries a unique id, based on its
        // local name, by the time the caller reads it.
        AutoIdUtils.ensureUniqueId(element, element.getLocalName());

        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(Resource.class);
        builder.addPropertyValue("uriTemplateRegex", element.getAttribute("uriTemplateRegex"));
        builder.addPropertyValue("methodRegex", element.getAttribute("methodRegex"));

        // The flag is stored on the returned definition itself, so it travels with the definition
        // to whatever reads its attributes.
        builder.getBeanDefinition().setAttribute("org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_REGISTRATION", true);

        return builder.getBeanDefinition();
    }
}
