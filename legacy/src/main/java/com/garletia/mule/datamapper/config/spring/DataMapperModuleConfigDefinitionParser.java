/*
 * Turns a module config element into a Spring bean definition for
 * DataMapperModuleLifecycleAdapter. It makes sure the element has a name, wires Mule's initialise
 * and dispose as Spring init and destroy callbacks when the adapter implements those interfaces,
 * and copies a non-blank transformationGraphPath attribute into a bean property.
 */
package com.garletia.mule.datamapper.config.spring;

import com.garletia.mule.datamapper.config.DataMapperModuleLifecycleAdapter;

import org.apache.commons.lang.StringUtils;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.mule.util.TemplateParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class DataMapperModuleConfigDefinitionParser implements BeanDefinitionParser {

	private TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
	
	@Override
	public BeanDefinition parse(Element element, ParserContext parserContent) {
		String name = element.getAttribute("name");		
		if (name == null || StringUtils.isBlank(name)) {
			// A blank or missing name is replaced by a generated unique name based on mule-bean
			// and written back onto the element, so later readers of the element see it.
			element.setAttribute("name", AutoIdUtils.getUniqueName(element, "mule-bean"));
		}

		final BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(DataMapperModuleLifecycleAdapter.class.getName());

		// Tested by reflection on the class, so the callbacks follow whichever lifecycle
		// interfaces the adapter implements.
		if (Initialisable.class.isAssignableFrom(DataMapperModuleLifecycleAdapter.class)) {
			builder.setInitMethodName("initialise");
		}

		if (Disposable.class.isAssignableFrom(DataMapperModuleLifecycleAdapter.class)) {
			builder.setDestroyMethodName("dispose");
		}
		if (element.getAttribute("transformationGraphPath") != null&& !StringUtils.isBlank(element.getAttribute("transformationGraphPath"))) {
			builder.addPropertyValue("transformationGraphPath", element.getAttribute("transformationGraphPath"));
		}

		BeanDefinition definition = builder.getBeanDefinition();
		// Marks the definition so Mule's parser delegate does not recurse into this element's
		// children.
		definition.setAttribute("org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE", Boolean.TRUE);

		return definition;
	}
}
