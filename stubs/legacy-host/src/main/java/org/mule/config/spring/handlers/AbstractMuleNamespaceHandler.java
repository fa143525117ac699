// Stand-in for the older-generation host's org.mule.config.spring.handlers.AbstractMuleNamespaceHandler: called members only.
package org.mule.config.spring.handlers;

import org.mule.config.spring.parsers.MuleDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public abstract class AbstractMuleNamespaceHandler extends NamespaceHandlerSupport {
    protected MuleDefinitionParser registerMuleBeanDefinitionParser(String name, MuleDefinitionParser parser) {
        registerBeanDefinitionParser(name, parser);
        return parser;
    }
}
