/*
 * Parses a policy processor block, named by elementName, into a PolicyElementFactoryBean
 * definition whose sourceList holds the bean names of its nested processors. The block's
 * definition is registered temporarily so that child parsers can work against it, and it is
 * removed again once all children are parsed. The returned definition also carries the
 * policyElement name and an order when one is given.
 */
package com.garletia.module.policies.config;

import com.garletia.module.policies.config.spring.PolicyElementFactoryBean;

import java.util.ArrayList;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageProcessorListDefinitionParser extends MuleOrphanDefinitionParser
{

    private final String elementName;

    public MessageProcessorListDefinitionParser(String elementName)
    {
        super(PolicyElementFactoryBean.class, true);
        this.elementName = elementName;
    }

    @Override
    protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
        // Forces the id to elementName, overwriting any given id, so getBeanName(element) yields
        // that fixed name for the comparison below.
        element.setAttribute("id", this.elementName);
        AbstractBeanDefinition beanDef = super.parseInternal(element, parserContext);
        // Registered before the children are parsed and removed at the end.
        parserContext.getRegistry().registerBeanDefinition(getBeanName(element), beanDef);
        NodeList list = element.getChildNodes();
        ManagedList names = new ManagedList();

        for(int i = 0; i < list.getLength(); ++i) {
            if(list.item(i) instanceof Element) {
                // Ensures each child has a unique id, derived from elementName, before its bean
                // name is read.
                AutoIdUtils.ensureUniqueId((Element)list.item(i), elementName);
                BeanDefinition beanDefinition = parserContext.getDelegate().parseCustomElement((Element)list.item(i), beanDef);
                if(beanDefinition instanceof AbstractBeanDefinition) {
                    ((AbstractBeanDefinition)beanDefinition).setInitMethodName((String)null);
                    ((AbstractBeanDefinition)beanDefinition).setDestroyMethodName((String)null);
                }
                String name = getBeanName((Element)list.item(i));
                // When the child's bean name is the same String object as the block's, the name is
                // taken from the block's messageProcessor RuntimeBeanReference, if one is set.
                // Otherwise the child's own bean name is listed.
                if(name == getBeanName(element)) {
                    PropertyValue messageProcessorRef = beanDef.getPropertyValues().getPropertyValue("messageProcessor");
                    if(messageProcessorRef != null && messageProcessorRef.getValue() instanceof RuntimeBeanReference) {
                        RuntimeBeanReference ref = (RuntimeBeanReference)messageProcessorRef.getValue();
                        names.add(ref.getBeanName());
                    }
                } else {
                    names.add(getBeanName((Element)list.item(i)));
                }
            }
        }

        // The collected names, in document order, become the factory's sourceList, materialised as
        // an ArrayList.
        beanDef.getPropertyValues().addPropertyValue("sourceList", names);
        beanDef.getPropertyValues().addPropertyValue("targetListClass", ArrayList.class);
        if (element.hasAttribute("order"))
        {
           // Parsed eagerly as an int; non-numeric text throws NumberFormatException during
           // parsing.
           beanDef.getPropertyValues().addPropertyValue("order", Integer.parseInt(element.getAttribute("order")));
        }
        beanDef.getPropertyValues().addPropertyValue("policyElement", this.elementName);
        // Any messageProcessor or messageProcessors values left by children are dropped, so the
        // processors are referenced only by name through sourceList.
        beanDef.getPropertyValues().removePropertyValue("messageProcessor");
        beanDef.getPropertyValues().removePropertyValue("messageProcessors");
        beanDef.setAttribute("org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE", Boolean.TRUE);
        parserContext.getRegistry().removeBeanDefinition(this.getBeanName(element));

        return beanDef;

    }

    //Overridden to skip the check for an enclosing mule element.
    protected void assertMuleParent(Element element) {

    }
}
