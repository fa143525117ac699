// Stand-in for the older-generation host's org.mule.config.spring.handlers.AbstractMuleNamespaceHandler: called members only.
package org.mule.config.spring.handlers;

import org.mule.config.spring.parsers.MuleDefinitionParser;
import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;
import org.mule.endpoint.URIBuilder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.w3c.dom.Element;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public abstract class AbstractMuleNamespaceHandler extends NamespaceHandlerSupport {
    /** An element the enclosing element's parser reads itself: parsing it alone gives no bean. */
    protected void registerIgnoredElement(String name) {
        registerBeanDefinitionParser(name, (element, parserContext) -> null);
    }
    protected MuleDefinitionParser registerMuleBeanDefinitionParser(String name, MuleDefinitionParser parser) {
        registerBeanDefinitionParser(name, parser);
        return parser;
    }

    /** The transport's "connector" element: a top-level connector bean. */
    protected void registerConnectorDefinitionParser(Class<?> connectorClass) {
        registerBeanDefinitionParser("connector", new MuleOrphanDefinitionParser(connectorClass, true));
    }

    /** The transport's "endpoint", "inbound-endpoint" and "outbound-endpoint" elements: an address from the given attributes. */
    protected void registerStandardTransportEndpoints(String protocol, String[] requiredAttributes) {
        for (String name : new String[] {"endpoint", "inbound-endpoint", "outbound-endpoint"}) {
            registerBeanDefinitionParser(name, new MuleOrphanDefinitionParser(URIBuilder.class, false) {
                @Override
                protected AbstractBeanDefinition buildBean(Element element) {
                    AbstractBeanDefinition bean = super.buildBean(element);
                    bean.getConstructorArgumentValues().addGenericArgumentValue(protocol);
                    return bean;
                }
            });
        }
    }
}
