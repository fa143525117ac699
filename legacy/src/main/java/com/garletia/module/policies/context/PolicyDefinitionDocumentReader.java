/*
 * Mule document reader that parses policy XML through NoDataBeanDefinitionParserDelegate, so data
 * elements in the policy namespace produce no bean definitions. createDelegate and createHelper
 * build the same delegate type; the first takes its defaults from the root and a parent delegate,
 * the second from the root alone.
 */
package com.garletia.module.policies.context;

import com.garletia.module.policies.data.NoDataBeanDefinitionParserDelegate;

import org.mule.config.spring.MuleBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;

public class PolicyDefinitionDocumentReader extends MuleBeanDefinitionDocumentReader
{
    @Override
    protected BeanDefinitionParserDelegate createDelegate(XmlReaderContext readerContext, Element root, BeanDefinitionParserDelegate parentDelegate)
    {
        BeanDefinitionParserDelegate delegate = new NoDataBeanDefinitionParserDelegate(readerContext, this);
        delegate.initDefaults(root, parentDelegate);
        return delegate;
    }

    @Override
    protected BeanDefinitionParserDelegate createHelper(XmlReaderContext readerContext, Element root)
    {
        BeanDefinitionParserDelegate delegate = new NoDataBeanDefinitionParserDelegate(readerContext, this);
        delegate.initDefaults(root);
        return delegate;
    }
}
