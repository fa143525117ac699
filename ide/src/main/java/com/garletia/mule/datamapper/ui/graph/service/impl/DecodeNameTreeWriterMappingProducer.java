/*
 * Tree writer mapping producer that unescapes names with QNameUtils before they are used as XPath
 * element names.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.garletia.mule.datamapper.ui.utils.QNameUtils;

public class DecodeNameTreeWriterMappingProducer extends TreeWriterMappingProducer {

    @Override
    protected String asXPathElementName(String xpathName) {
        return QNameUtils.unEscapeName(xpathName);
    }
}
