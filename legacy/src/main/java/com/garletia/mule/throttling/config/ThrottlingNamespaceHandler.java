/*
 * Registers the parser that maps each throttling-policy-lookup element onto a
 * ThrottlingPolicyLookupConfigurator bean.
 */
package com.garletia.mule.throttling.config;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.generic.OrphanDefinitionParser;

/**
 * This class registers an OrphanDefinitionParser to create a new throttlingPolicyLookup configurator.
 * 
 * 
 */
public class ThrottlingNamespaceHandler extends AbstractMuleNamespaceHandler
{
    @Override
    public void init()
    {
        OrphanDefinitionParser throttlingPolicyLookupParser = new OrphanDefinitionParser(ThrottlingPolicyLookupConfigurator.class, true);

        // Lets the XML use a ref attribute to set the configurator's lookup property, which is how
        // the lookup bean is wired in.
        throttlingPolicyLookupParser.addAlias("ref", "lookup");
        registerMuleBeanDefinitionParser("throttling-policy-lookup", throttlingPolicyLookupParser);
    }

}
