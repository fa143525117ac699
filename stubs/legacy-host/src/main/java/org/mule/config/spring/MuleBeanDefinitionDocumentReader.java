// Stand-in for the older-generation host's org.mule.config.spring.MuleBeanDefinitionDocumentReader: reads a
// configuration document with the host's hierarchical parser delegate.
package org.mule.config.spring;

import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Element;

public class MuleBeanDefinitionDocumentReader extends DefaultBeanDefinitionDocumentReader {
    @Override
    protected BeanDefinitionParserDelegate createDelegate(XmlReaderContext readerContext, Element root, BeanDefinitionParserDelegate parentDelegate) {
        BeanDefinitionParserDelegate delegate = new MuleHierarchicalBeanDefinitionParserDelegate(readerContext, this);
        delegate.initDefaults(root, parentDelegate);
        return delegate;
    }

    /** The delegate for a document read on its own. */
    protected BeanDefinitionParserDelegate createHelper(XmlReaderContext readerContext, Element root) {
        return createDelegate(readerContext, root, null);
    }
}
