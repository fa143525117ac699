/*
 * Parser delegate for the main policy configuration and the counterpart of
 * DataOnlyBeanDefinitionParserDelegate. It returns null only for the data element of the policy
 * namespace and passes every other custom element, in the policy namespace or not, to the Mule
 * parser.
 */
package com.garletia.module.policies.data;

import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;

public class NoDataBeanDefinitionParserDelegate extends MuleHierarchicalBeanDefinitionParserDelegate
{
    private final static String POLICY_NAMESPACE_PREFIX = "http://www.garletia.org/schema/mule/policy";
    private final static String DATA_ELEMENT_NAME = "data";

    public NoDataBeanDefinitionParserDelegate(XmlReaderContext readerContext, DefaultBeanDefinitionDocumentReader spring)
    {
        super(readerContext, spring);
    }

    public static boolean isPolicyNamespace(Element element)
    {
        String ns = element.getNamespaceURI();
        return ns != null && ns.startsWith(POLICY_NAMESPACE_PREFIX);
    }

    public static boolean isData(Element element)
    {
        String name = element.getLocalName();

        return name != null && name.equals(DATA_ELEMENT_NAME);
    }

    @Override
    public BeanDefinition parseCustomElement(Element element, BeanDefinition parent)
    {
        // For example, data in the policy namespace gives null, policy in that namespace is
        // parsed, and an element named data in another namespace is parsed as well.
        if (isPolicyNamespace(element))
        {
            if (!isData(element))
            {
                return super.parseCustomElement(element, parent);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return super.parseCustomElement(element, parent);
        }
    }
}
