/*
 * Builds a singleton DefaultPointcut definition whose compositeCriteria property is an inline
 * CompositeCriteria. That composite holds one criterion definition per child element, in document
 * order, and each child is parsed by its namespace parser with the composite definition as its
 * parent.
 */
package com.garletia.module.policies.config;

import com.garletia.module.policies.pointcut.CompositeCriteria;
import com.garletia.module.policies.pointcut.DefaultPointcut;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PointcutDefinitionParser implements BeanDefinitionParser
{


    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Gives the pointcut element a unique id, based on its local name, if it lacks one.
        AutoIdUtils.ensureUniqueId(element,element.getLocalName() );

        BeanDefinitionBuilder pointcutBuilder = BeanDefinitionBuilder.rootBeanDefinition(DefaultPointcut.class);

        pointcutBuilder.setScope(BeanDefinition.SCOPE_SINGLETON);

        BeanDefinitionBuilder compositeBuilder = BeanDefinitionBuilder.rootBeanDefinition(CompositeCriteria.class);
        NodeList list = element.getChildNodes();
        ManagedList criteria = new ManagedList();
        // Non-element nodes are skipped; with no element children, criteria stays an empty list.
        for (int i=0;i<list.getLength();i++)
        {
            if (list.item(i) instanceof Element)
            {
                criteria.add(parserContext
                        .getDelegate().parseCustomElement((Element) list.item(i), compositeBuilder.getBeanDefinition()));
            }
        }
        compositeBuilder.addPropertyValue("criteria", criteria);
        pointcutBuilder.addPropertyValue("compositeCriteria", compositeBuilder.getBeanDefinition());

        return  pointcutBuilder.getBeanDefinition();
    }
}
