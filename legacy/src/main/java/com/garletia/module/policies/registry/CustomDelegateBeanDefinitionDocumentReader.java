package com.garletia.module.policies.registry;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;

/**
 * Document reader whose subclasses choose the parser delegate, and so which elements of a policy
 * are parsed in a pass.
 */
public abstract class CustomDelegateBeanDefinitionDocumentReader extends DefaultBeanDefinitionDocumentReader
{
    protected abstract BeanDefinitionParserDelegate getParserDelegate(XmlReaderContext readerContext);

    @Override
    protected BeanDefinitionParserDelegate createDelegate(XmlReaderContext readerContext, Element root, BeanDefinitionParserDelegate parentDelegate)
    {
        BeanDefinitionParserDelegate delegate = getParserDelegate(readerContext);
        // Defaults are read from this root element and fall back to the parent delegate's. A
        // delegate from the subclass that skipped this would carry no defaults.
        delegate.initDefaults(root, parentDelegate);
        return delegate;
    }
}
