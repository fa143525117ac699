/*
 * Registers this namespace's parsers: config elements become module beans and transform elements
 * become transform message processors.
 */
package com.garletia.mule.datamapper.config.spring;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class DataMapperModuleNamespaceHandler extends NamespaceHandlerSupport {

	@Override
	public void init() {
		registerBeanDefinitionParser("config", new DataMapperModuleConfigDefinitionParser());
		registerBeanDefinitionParser("transform", new TransformDefinitionParser());
	}
}
