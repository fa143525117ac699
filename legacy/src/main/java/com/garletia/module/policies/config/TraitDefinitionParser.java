/*
 * Builds a Trait bean definition from an XML element, passing the element's id attribute and then
 * its full text content as constructor arguments.
 */
package com.garletia.module.policies.config;

import com.garletia.module.policies.raml.Trait;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class TraitDefinitionParser implements BeanDefinitionParser
{

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Generate the BeanDefinition
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(Trait.class);
        // Constructor arguments are indexed in the order they are added, so swapping these two
        // lines swaps the id and the content in the Trait constructor.
        builder.addConstructorArgValue(element.getAttribute("id"));
        builder.addConstructorArgValue(element.getTextContent());
        return builder.getBeanDefinition();
    }
}
