/*
 * Registers the parsers for the datamapper namespace: config becomes a standalone
 * DataMapperGraphConfig bean, transform goes through DataMapperDefinitionParser, and try-resource
 * becomes a TryResource message processor.
 */
package com.garletia.mule.module.datamapper.config;

import com.garletia.mule.module.datamapper.processors.DataMapperGraphConfig;
import com.garletia.mule.module.datamapper.processors.TryResource;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;

public class DataMapperNamespaceHandler extends AbstractMuleNamespaceHandler
{
    public void init()
    {
        registerBeanDefinitionParser("config", new MuleOrphanDefinitionParser(DataMapperGraphConfig.class, false));
        registerBeanDefinitionParser("transform", new DataMapperDefinitionParser());
        // The argument container and its entries are read directly by DataMapperDefinitionParser,
        // so they are registered as ignored instead of getting parsers of their own.
        registerIgnoredElement(DataMapperDefinitionParser.INPUT_ARGUMENTS_TAG_NAME);
        registerIgnoredElement(DataMapperDefinitionParser.INPUT_ARGUMENT_TAG_NAME);
        registerMuleBeanDefinitionParser("try-resource", new ChildDefinitionParser("messageProcessor", TryResource.class));
    }
}
