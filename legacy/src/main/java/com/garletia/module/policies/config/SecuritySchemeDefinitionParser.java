/*
 * Builds a SecurityScheme bean definition from an XML element, passing the element's id attribute
 * and then its full text content as the two constructor arguments.
 */
package com.garletia.module.policies.config;

import com.garletia.module.policies.raml.SecurityScheme;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SecuritySchemeDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(SecurityScheme.class);
        builder.addConstructorArgValue(element.getAttribute("id"));
        // getTextContent joins the text of all descendant nodes, so any nested markup is flattened
        // into one string.
        builder.addConstructorArgValue(element.getTextContent());
        return builder.getBeanDefinition();
    }
}
