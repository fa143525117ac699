/*
 * Builds the bean definition for a transform element and attaches it to the bean that contains the
 * element. The definition gets a module reference, an input expression and a map of input
 * arguments, each taken from the element's attributes and children. It is then wired into the
 * containing definition according to that bean's class: as a polling source's processor, an
 * enricher's processor, or appended to a messageProcessors list.
 */
package com.garletia.mule.datamapper.config.spring;

import com.garletia.mule.datamapper.config.TransformMessageProcessor;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.mule.config.spring.util.SpringXMLUtils;
import org.mule.util.TemplateParser;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

public class TransformDefinitionParser implements BeanDefinitionParser {

	private TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContent) {

		BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(TransformMessageProcessor.class.getName());

		String configRef = element.getAttribute("config-ref");
		if (configRef != null && !StringUtils.isBlank(configRef)) {
			// The config-ref name is stored as a plain string value, not as a bean reference.
			builder.addPropertyValue("moduleObject", configRef);
		}
		if (element.getAttribute("input-ref") != null && !StringUtils.isBlank(element.getAttribute("input-ref"))) {
			// A value starting with # is taken as an expression already; any other name is wrapped
			// as a registry lookup, so input-ref="orders" becomes "#[registry:orders]".
			if(element.getAttribute("input-ref").startsWith("#")){
				builder.addPropertyValue("input", element.getAttribute("input-ref"));			
			}else{
				builder.addPropertyValue("input", "#[registry:"+ element.getAttribute("input-ref")+"]");
			}
		}

		Element inputArgumentsListElement = null;
		inputArgumentsListElement = DomUtils.getChildElementByTagName(element, "input-arguments");		
		List<Element> inputArgumentsListChilds = null;
		if (inputArgumentsListElement != null) {			
			String inputArgumentsRef = inputArgumentsListElement.getAttribute("ref");
			if (inputArgumentsRef != null	&& !StringUtils.isBlank(inputArgumentsRef)) {
				// A ref that starts with the expression prefix or ends with the expression suffix
				// is kept as a literal string; any other ref becomes a reference to the named
				// bean.
				if(inputArgumentsRef.startsWith(patternInfo.getPrefix()) || inputArgumentsRef.endsWith(patternInfo.getSuffix())){
					builder.addPropertyValue("inputArguments", inputArgumentsRef);
				}else{
					builder.addPropertyValue("inputArguments",	new RuntimeBeanReference(inputArgumentsRef));
				}
			}else{
				ManagedMap inputArguments = new ManagedMap();
				inputArgumentsListChilds = DomUtils.getChildElementsByTagName(inputArgumentsListElement,"input-argument");
				if (inputArgumentsListChilds != null) {
					// With no input-argument children, every child element of input-arguments is
					// read as an argument instead.
					if (inputArgumentsListChilds.size() == 0) {
						inputArgumentsListChilds = DomUtils.getChildElements(inputArgumentsListElement);					
					}				
					for(Element inputArgumentsChild :  inputArgumentsListChilds){
						String inputArgumentsValueRef = inputArgumentsChild.getAttribute("value-ref");
						String inputArgumentsKeyRef = inputArgumentsChild.getAttribute("key-ref");
						Object valueObject = null;
						Object keyObject = null;
						// The value is a bean reference when value-ref is given, otherwise the
						// element's text content.
						if (inputArgumentsValueRef != null && !StringUtils.isBlank(inputArgumentsValueRef)) {
							valueObject = new RuntimeBeanReference(inputArgumentsValueRef);
						}else{
							valueObject=inputArgumentsChild.getTextContent();
						}
						if (inputArgumentsKeyRef != null && !StringUtils.isBlank(inputArgumentsKeyRef)) {
							keyObject = new RuntimeBeanReference(inputArgumentsKeyRef);
						}else{
							keyObject = inputArgumentsChild.getAttribute("key");
						}
						// Key falls back from key-ref to the key attribute to the tag name, so a
						// child written as <customer>42</customer> with neither attribute maps
						// "customer" to "42". A repeated key overwrites the earlier entry.
						if(keyObject == null || ((keyObject instanceof String) && StringUtils.isBlank((String)keyObject))){
							keyObject = inputArgumentsChild.getTagName();
						}
						inputArguments.put( keyObject,valueObject);			
					}
				}
				builder.addPropertyValue("inputArguments", inputArguments);				
			}

		}
		BeanDefinition definition = builder.getBeanDefinition();
		definition.setAttribute("org.mule.config.spring.MuleHierarchicalBeanDefinitionParserDelegate.MULE_NO_RECURSE", Boolean.TRUE);

		MutablePropertyValues propertyValues = parserContent.getContainingBeanDefinition().getPropertyValues();

		// The containing bean's class name picks where this processor goes: the polling source's
		// single processor, the enricher's processor, or otherwise the end of its
		// messageProcessors list.
		if (parserContent.getContainingBeanDefinition().getBeanClassName().equals("org.mule.config.spring.factories.PollingMessageSourceFactoryBean")) {
			propertyValues.addPropertyValue("messageProcessor",definition);
		} else if (parserContent.getContainingBeanDefinition().getBeanClassName().equals("org.mule.enricher.MessageEnricher")) {
			propertyValues.addPropertyValue("enrichmentMessageProcessor",definition);
		} else {
			PropertyValue messageProcessors = propertyValues.getPropertyValue("messageProcessors");
			// A new managed list is created when the property is absent or empty-valued, so the
			// add below always has a list to append to; children are added in document order.
			if (messageProcessors == null || messageProcessors.getValue() == null) {
				propertyValues.addPropertyValue("messageProcessors",new ManagedList());
			}

			List listMessageProcessors = (List) propertyValues.getPropertyValue("messageProcessors").getValue();
			listMessageProcessors.add(definition);
		}

		return definition;
	}

	/**
	 * Returns the attribute value only when it is non-empty, giving null for both a missing and an
	 * empty attribute.
	 */
	protected String getAttributeValue(Element element, String attributeName) {
		if (!StringUtils.isEmpty(element.getAttribute(attributeName))) {
			return element.getAttribute(attributeName);
		}
		return null;
	}

	/**
	 * Uses the element's own name or id when present; otherwise builds one from the parent's name
	 * or id and this element's local name, for example ".myFlow:transform".
	 */
	private String generateChildBeanName(Element element) {
		String id = SpringXMLUtils.getNameOrId(element);
		if (StringUtils.isBlank(id)) {
			String parentId = SpringXMLUtils.getNameOrId((Element) element.getParentNode());
			return "." + parentId + ":" + element.getLocalName();
		} else {
			return id;
		}
	}
}
