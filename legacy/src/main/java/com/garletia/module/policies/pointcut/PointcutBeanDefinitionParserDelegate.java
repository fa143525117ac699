/*
 * Filters which custom XML elements become bean definitions: an element is handed to the Mule
 * parser only when its namespace starts with one of two prefixes and its local name is pointcut,
 * policy or one of the criteria names. The static checks are public, so they can be used apart
 * from parsing.
 */
package com.garletia.module.policies.pointcut;

import org.mule.config.spring.ElementValidator;
import org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;

public class PointcutBeanDefinitionParserDelegate extends MuleHierarchicalBeanDefinitionParserDelegate
{

    private static final String POLICY_NAMESPACE_PREFIX = "http://www.garletia.org/schema/mule/policy";
    private static final String API_PLATFORM_NAMESPACE_PREFIX = "http://www.garletia.org/schema/mule/api-platform-gw";
    private static final String POINTCUT_ELEMENT_NAME = "pointcut";
    private static final String POLICY_ELEMENT_NAME = "policy";
    private static final String RESOURCE_ELEMENT_NAME = "resource";
    private static final String ENDPOINT_ELEMENT_NAME = "endpoint";
    private static final String API_POINTCUT_ELEMENT_NAME = "api-pointcut";
    private static final String APP_ELEMENT_NAME = "app";

    public PointcutBeanDefinitionParserDelegate(XmlReaderContext readerContext, DefaultBeanDefinitionDocumentReader spring)
    {
        // Passes no element validators to the parent.
        super(readerContext, spring, new ElementValidator[0]);
    }

    public static boolean isValidNamespace(Element element)
    {
        String ns = element.getNamespaceURI();
        // A prefix match, so any namespace URI that begins with either constant passes, including
        // ones with extra path segments.
        return (ns != null && (ns.startsWith(POLICY_NAMESPACE_PREFIX) || ns.startsWith(API_PLATFORM_NAMESPACE_PREFIX)));
    }

    public static boolean isPointcut(Element element)
    {
        // getLocalName can be null for DOM nodes created without namespace support, hence the null
        // check in each name test.
        String name = element.getLocalName();
        return (name != null && name.equals(POINTCUT_ELEMENT_NAME));
    }

    public static boolean isCriteria(Element element)
    {
        String name = element.getLocalName();
        // Four names count as criteria: resource, app, endpoint and api-pointcut.
        return (name != null && (name.equals(RESOURCE_ELEMENT_NAME) || name.equals(APP_ELEMENT_NAME) || name.equals(ENDPOINT_ELEMENT_NAME) || name.equals(API_POINTCUT_ELEMENT_NAME)));
    }

    public static boolean isPolicy(Element element)
    {
        String name = element.getLocalName();
        return (name != null && name.equals(POLICY_ELEMENT_NAME));
    }

    @Override
    public BeanDefinition parseCustomElement(Element element, BeanDefinition parent)
    {
        if (isValidNamespace(element))
        {
            if (isPointcut(element) || isPolicy(element) || isCriteria(element)) {
                return super.parseCustomElement(element, parent);
            }
        }

        // Returning null means no bean definition is created for the element.
        return null;
    }
}
