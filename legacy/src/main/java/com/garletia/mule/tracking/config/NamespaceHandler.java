/*
 * Maps the tracking XML elements to bean definition parsers. The transaction and custom-event
 * elements become message processors set on the parent's messageProcessor property. The
 * custom-event-template element becomes a standalone EventTemplate, and each meta-data element
 * adds an entry to a metaData map from its key and value attributes. Every instance is first put
 * through the license aspect, using a join point descriptor built once in the static initializer.
 */
package com.garletia.mule.tracking.config;

import com.garletia.mule.config.license.LicenseCheckAspect;
import com.garletia.mule.tracking.event.EventMessageProcessor;
import com.garletia.mule.tracking.event.TransactionMessageProcessor;

import org.aspectj.lang.Aspects;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.MuleDefinitionParser;
import org.mule.config.spring.parsers.collection.ChildMapEntryDefinitionParser;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

public class NamespaceHandler extends AbstractMuleNamespaceHandler {

    /**
     * Static descriptor of the constructor join point. It is set by initJoinPoints when the class
     * loads, so it exists before any constructor reads it, and every instance shares it.
     */
    private static JoinPoint.StaticPart constructorStaticPart;

    static {
        initJoinPoints();
    }
    
    public NamespaceHandler() {
        // license check before construction
        JoinPoint point = Factory.makeJP(constructorStaticPart, this, this);
        // Because this runs in the constructor, an exception from the license check stops the
        // handler from being created, so init never registers the parsers.
        Aspects.aspectOf(LicenseCheckAspect.class).checkLicense(point);
    }
    
    @Override
    public void init() {
        MuleDefinitionParser transactionDefinitionParser = new ChildDefinitionParser("messageProcessor", TransactionMessageProcessor.class); 
        // Taking id off the ignored set lets the element's id attribute reach
        // TransactionMessageProcessor.setId, which supplies the notification's transaction id.
        transactionDefinitionParser.removeIgnored("id");
        registerMuleBeanDefinitionParser("transaction", transactionDefinitionParser); 
        registerMuleBeanDefinitionParser("custom-event", new ChildDefinitionParser("messageProcessor", EventMessageProcessor.class));
        registerMuleBeanDefinitionParser("custom-event-template", new EventTemplateDefinitionParser());
        // Each meta-data element adds one key/value entry to the metaData map of its parent,
        // whether that parent is an EventMessageProcessor or an EventTemplate.
        registerBeanDefinitionParser("meta-data", new ChildMapEntryDefinitionParser("metaData", "key", "value"));
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("NamespaceHandler.java", NamespaceHandler.class);
        constructorStaticPart = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "com.garletia.mule.tracking.config.NamespaceHandler", "", "", ""), 22);
    }
}
