// Stand-in for the older-generation host's org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser: called members only.
package org.mule.config.spring.parsers.generic;

public class MuleOrphanDefinitionParser extends OrphanDefinitionParser {
    public MuleOrphanDefinitionParser(Class<?> beanClass, boolean singleton) { super(beanClass, singleton); }
}
