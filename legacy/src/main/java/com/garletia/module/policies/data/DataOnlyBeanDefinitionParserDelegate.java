/*
 * Parser delegate that keeps only the data part of a policy document. A custom element goes to the
 * Mule parser if it is the policy element of the policy namespace, or if it or any ancestor is a
 * data element of that namespace. Anything else returns null and yields no bean definition.
 * Namespace tests are prefix matches on the namespace URI.
 */
package com.garletia.module.policies.data;

import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataOnlyBeanDefinitionParserDelegate extends MuleHierarchicalBeanDefinitionParserDelegate
{
    private final static String POLICY_NAMESPACE_PREFIX = "http://www.garletia.org/schema/mule/policy";
    private final static String POLICY_ELEMENT_NAME = "policy";
    private final static String DATA_ELEMENT_NAME = "data";

    public DataOnlyBeanDefinitionParserDelegate(XmlReaderContext readerContext, DefaultBeanDefinitionDocumentReader spring)
    {
        super(readerContext, spring);
    }

    /**
     * A URI that only starts with the prefix, for instance one with an extra path segment, also
     * matches; a null namespace never does.
     */
    public static boolean isPolicyNamespace(Element element)
    {
        String ns = element.getNamespaceURI();
        return ns != null && ns.startsWith(POLICY_NAMESPACE_PREFIX);
    }

    public static boolean isPolicy(Element element)
    {
        // The local name is null for elements created without namespace support, hence the null
        // check.
        String name = element.getLocalName();

        return name != null && name.equals(POLICY_ELEMENT_NAME);
    }

    public static boolean isData(Element element)
    {
        String name = element.getLocalName();

        return name != null && name.equals(DATA_ELEMENT_NAME);
    }

    @Override
    public BeanDefinition parseCustomElement(Element element, BeanDefinition parent)
    {
        // Only the policy element itself and elements inside a policy data element are parsed
        if ((isPolicyNamespace(element) && isPolicy(element)) || isDataOrParentIsData(element))
        {
            return super.parseCustomElement(element, parent);
        }
        else
        {
            // Elements outside any data element, other than policy itself, yield no bean
            // definition.
            return null;
        }
    }

    /**
     * Climbs parent nodes until it finds a policy-namespace data element (true) or reaches a node
     * that is not an Element, such as the Document at the top (false). For policy > data > a > b,
     * checking b tests b, then a, then data, and returns true; a data element from another
     * namespace does not count.
     */
    public boolean isDataOrParentIsData(Node element)
    {
        if (element instanceof Element)
        {
            if (isPolicyNamespace((Element) element) && isData((Element) element))
            {
                return true;
            }
            if (element.getParentNode() != null)
            {
                return isDataOrParentIsData(element.getParentNode());
            }
        }
        return false;
    }

}
