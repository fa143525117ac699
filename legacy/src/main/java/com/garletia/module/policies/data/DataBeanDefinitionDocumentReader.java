/*
 * Document reader that supplies DataOnlyBeanDefinitionParserDelegate, so only the policy element
 * and content under policy-namespace data elements produce bean definitions.
 */
package com.garletia.module.policies.data;

import com.garletia.module.policies.registry.CustomDelegateBeanDefinitionDocumentReader;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.XmlReaderContext;

public class DataBeanDefinitionDocumentReader extends CustomDelegateBeanDefinitionDocumentReader
{
    @Override
    protected BeanDefinitionParserDelegate getParserDelegate(XmlReaderContext readerContext)
    {
        return new DataOnlyBeanDefinitionParserDelegate(readerContext, this);
    }
}
