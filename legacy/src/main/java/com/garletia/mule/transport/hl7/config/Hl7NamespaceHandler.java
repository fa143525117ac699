/*
 * Binds the hl7 XML namespace to this transport's classes. When Spring reads a configuration that
 * uses the namespace, init registers the hl7 endpoint elements, the connector element, and one
 * element name per filter, message processor and exception strategy. Each such element then
 * becomes a bean of the class paired with it here.
 */
package com.garletia.mule.transport.hl7.config;

import com.garletia.mule.transport.hl7.HL7Connector;
import com.garletia.mule.transport.hl7.HL7ExceptionStrategy;
import com.garletia.mule.transport.hl7.ProfileValidatorFilter;
import com.garletia.mule.transport.hl7.processors.HL7AckComponent;
import com.garletia.mule.transport.hl7.processors.HL7AppendSegment;
import com.garletia.mule.transport.hl7.processors.HL7CreateMessageComponent;
import com.garletia.mule.transport.hl7.processors.HL7DeleteSegment;
import com.garletia.mule.transport.hl7.transformers.HL7EncodingTransformer;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.specific.ExceptionStrategyDefinitionParser;
import org.mule.config.spring.parsers.specific.FilterDefinitionParser;
import org.mule.config.spring.parsers.specific.MessageProcessorDefinitionParser;
import org.mule.endpoint.URIBuilder;

public class Hl7NamespaceHandler extends AbstractMuleNamespaceHandler
{
	public void init()
	{
		// Endpoints under the hl7 scheme take the same attribute set as socket endpoints, because
		// URIBuilder.SOCKET_ATTRIBUTES is passed.
		registerStandardTransportEndpoints("hl7", URIBuilder.SOCKET_ATTRIBUTES);

		registerConnectorDefinitionParser(HL7Connector.class);

		// These strings are the element names users write in XML, so renaming one breaks every
		// configuration that uses it.
		registerBeanDefinitionParser("profile-validator-filter", new FilterDefinitionParser(ProfileValidatorFilter.class));
		// The processors below all go through MessageProcessorDefinitionParser, so each element
		// becomes a processor bean inside a flow.
		registerBeanDefinitionParser("ack-component", new MessageProcessorDefinitionParser(HL7AckComponent.class));
		registerBeanDefinitionParser("hl7-encoding-transformer", new MessageProcessorDefinitionParser(HL7EncodingTransformer.class));
		registerBeanDefinitionParser("create-message", new MessageProcessorDefinitionParser(HL7CreateMessageComponent.class));
		registerBeanDefinitionParser("append-segment", new MessageProcessorDefinitionParser(HL7AppendSegment.class));
		registerBeanDefinitionParser("delete-segment", new MessageProcessorDefinitionParser(HL7DeleteSegment.class));
		registerBeanDefinitionParser("exception-strategy", new ExceptionStrategyDefinitionParser(HL7ExceptionStrategy.class));
	}
}
