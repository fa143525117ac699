/*
 * Spring XML parser that turns a data element into a MapFactoryBean producing a HashMap of named
 * collections. Each child element becomes one collection keyed by its name attribute, and holds a
 * map from bean name to bean definition. Plain bean children are parsed by the standard delegate
 * and keyed by their bean name. Any other child is parsed by its own namespace parser and keyed by
 * id, or by slaId for sla elements.
 */
package com.garletia.module.policies.config;

import java.util.HashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.MapFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataDefinitionParser implements BeanDefinitionParser
{


    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        // Forces the id to data, overwriting any id given in the XML.
        element.setAttribute("id", "data");
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(MapFactoryBean.class);

        NodeList list = element.getChildNodes();
        ManagedMap<String,ManagedMap<String, BeanDefinitionHolder >> dataCollections = new ManagedMap();
        for (int i=0;i<list.getLength();i++)
        {
            // Text and comment nodes between child elements are skipped at both levels.
            if (list.item(i) instanceof Element)
            {
                Element collection = (Element) list.item(i);
                String collectionName =   collection.getAttribute("name");
                NodeList items = collection.getChildNodes() ;
                ManagedMap<String,BeanDefinitionHolder> managedItems = new ManagedMap();

                for (int j=0;j<items.getLength();j++)
                {
                    Node currentNode = items.item(j);
                    if (currentNode instanceof Element)
                    {

                        if (((Element)currentNode).getTagName().equals("bean"))
                        {
                            BeanDefinitionHolder beanDefinition = parserContext
                                    .getDelegate().parseBeanDefinitionElement((Element) currentNode);
                            // A repeated name within one collection replaces the earlier entry,
                            // because the map put overwrites.
                            managedItems.put(beanDefinition.getBeanName(), beanDefinition );
                        }
                        else
                        {
                            BeanDefinition beanDefinition = parserContext
                                    .getDelegate().parseCustomElement((Element) currentNode, builder.getBeanDefinition());
                            BeanDefinitionHolder holder = new BeanDefinitionHolder(beanDefinition,getNodeId((Element)currentNode));
                            managedItems.put(holder.getBeanName(), holder);
                        }

                    }

                }

                // A repeated collection name likewise replaces the earlier collection.
                dataCollections.put(collectionName,managedItems);
            }

        }

        builder.getBeanDefinition().getPropertyValues().addPropertyValue("sourceMap", dataCollections);
        builder.getBeanDefinition().getPropertyValues().addPropertyValue("targetMapClass", HashMap.class);
        // Sets the Mule delegate's no-recurse flag, since the children were already parsed above.
        builder.getBeanDefinition().setAttribute("org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE", true);
        return  builder.getBeanDefinition();
    }

    /**
     * An sla element is keyed by slaId, not id; for example, a child with id a and slaId b gets
     * key b. A missing attribute gives an empty string, per DOM getAttribute.
     */
    private String getNodeId(Element currentNode)
    {
        String id = currentNode.getAttribute("id");
        if ("sla".equals(currentNode.getLocalName())) {
            return currentNode.getAttribute("slaId");
        }
        return id;

    }
}
