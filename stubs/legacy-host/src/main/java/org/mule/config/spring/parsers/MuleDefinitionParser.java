// Stand-in for the older-generation host's org.mule.config.spring.parsers.MuleDefinitionParser: called members only.
package org.mule.config.spring.parsers;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

public interface MuleDefinitionParser extends BeanDefinitionParser {
    MuleDefinitionParser addIgnored(String attributeName);
    MuleDefinitionParser removeIgnored(String attributeName);
    MuleDefinitionParser addAlias(String alias, String propertyName);
}
