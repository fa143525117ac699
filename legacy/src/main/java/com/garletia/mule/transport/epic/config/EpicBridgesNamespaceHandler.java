/*
 * Maps each XML element of this connector's Mule configuration namespace to the parser that turns
 * it into a bean, so Mule can build connectors, TLS settings, flow message processors and an
 * exception strategy from configuration. Mule calls init when it loads the namespace, all the work
 * is done there by registration, and the handler keeps no state of its own.
 */
package com.garletia.mule.transport.epic.config;

import com.garletia.mule.transport.epic.EpicBridgesConnector;
import com.garletia.mule.transport.epic.EpicBridgesExceptionStrategy;
import com.garletia.mule.transport.epic.EpicBridgesSSLConnector;
import com.garletia.mule.transport.epic.processors.EpicBridgesAckComponent;
import com.garletia.mule.transport.epic.processors.EpicBridgesAppendSegment;
import com.garletia.mule.transport.epic.processors.EpicBridgesCreateMessageComponent;
import com.garletia.mule.transport.epic.processors.EpicBridgesDeleteSegment;
import com.garletia.mule.transport.epic.processors.EpicBridgesProfileValidator;
import com.garletia.mule.transport.epic.transformers.EpicBridgesEncodingTransformer;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;
import org.mule.config.spring.parsers.specific.ExceptionStrategyDefinitionParser;
import org.mule.config.spring.parsers.specific.MessageProcessorDefinitionParser;
import org.mule.config.spring.parsers.specific.tls.ClientKeyStoreDefinitionParser;
import org.mule.config.spring.parsers.specific.tls.KeyStoreDefinitionParser;
import org.mule.config.spring.parsers.specific.tls.ProtocolHandlerDefinitionParser;
import org.mule.config.spring.parsers.specific.tls.TrustStoreDefinitionParser;
import org.mule.endpoint.URIBuilder;

public class EpicBridgesNamespaceHandler extends AbstractMuleNamespaceHandler
{
	@Override
	public void init()
	{
		// Registers the hl7 endpoint elements and lets them accept the standard socket address
		// attributes, such as host and port.
		registerStandardTransportEndpoints("hl7", URIBuilder.SOCKET_ATTRIBUTES);
		
		// Connectors are parsed as top-level (orphan) beans rather than nested ones; the plain and
		// SSL connectors use the same parser type and differ only in the class that is built.
		registerBeanDefinitionParser("epic-connector",
                new MuleOrphanDefinitionParser(EpicBridgesConnector.class, true));
		
		registerBeanDefinitionParser("epic-secure-connector",
                new MuleOrphanDefinitionParser(EpicBridgesSSLConnector.class, true));

		// The TLS elements reuse Mule's stock parsers, which set key store, client key store,
		// trust store and protocol handler properties on the element that encloses them.
		registerBeanDefinitionParser("tls-key-store", new KeyStoreDefinitionParser());
        registerBeanDefinitionParser("tls-client", new ClientKeyStoreDefinitionParser());
        registerBeanDefinitionParser("tls-server", new TrustStoreDefinitionParser());
        registerBeanDefinitionParser("tls-protocol-handler", new ProtocolHandlerDefinitionParser());
        
        // Each processor element becomes a message processor that can be placed inside a flow, and
        // its XML attributes are bound to the class's setters, so for example segment-name on
        // epic-append-segment reaches setSegmentName.
        registerBeanDefinitionParser("epic-profile-validator-component",
                new MessageProcessorDefinitionParser(EpicBridgesProfileValidator.class));
        registerBeanDefinitionParser("epic-ack-component",
                new MessageProcessorDefinitionParser(EpicBridgesAckComponent.class));
        registerBeanDefinitionParser("epic-encoding-transformer",
                new MessageProcessorDefinitionParser(EpicBridgesEncodingTransformer.class));
        registerBeanDefinitionParser("epic-create-message",
                new MessageProcessorDefinitionParser(EpicBridgesCreateMessageComponent.class));
        registerBeanDefinitionParser("epic-append-segment",
                new MessageProcessorDefinitionParser(EpicBridgesAppendSegment.class));
        registerBeanDefinitionParser("epic-delete-segment",
                new MessageProcessorDefinitionParser(EpicBridgesDeleteSegment.class));

        // The exception strategy element is parsed with Mule's exception strategy parser, so it
        // can be attached to flows in the same way as the built-in strategies.
        registerBeanDefinitionParser("epic-exception-strategy",
                new ExceptionStrategyDefinitionParser(EpicBridgesExceptionStrategy.class));
	}
}
