/*
 * Makes the Spring document reader parse bean definitions through
 * PointcutBeanDefinitionParserDelegate, so only the pointcut-related custom elements that delegate
 * accepts produce definitions.
 */
package com.garletia.module.policies.pointcut;

import com.garletia.module.policies.registry.CustomDelegateBeanDefinitionDocumentReader;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.XmlReaderContext;

public class PointcutBeanDefinitionDocumentReader extends CustomDelegateBeanDefinitionDocumentReader
{

    @Override
    protected BeanDefinitionParserDelegate getParserDelegate(XmlReaderContext readerContext)
    {
        return new PointcutBeanDefinitionParserDelegate(readerContext, this);
    }
}
