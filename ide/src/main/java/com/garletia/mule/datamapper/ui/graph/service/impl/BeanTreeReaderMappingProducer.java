/*
 * Reader mapping producer for bean payloads. It rewrites each top-level context XPath so that a
 * leading "/object", "/list" or "/map" root becomes "." relative to the payload.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.Map;

import org.aldetec.component.tree.reader.mappping.MappingContext;

public class BeanTreeReaderMappingProducer extends TreeReaderMappingProducer {

    public BeanTreeReaderMappingProducer() {
        super(false);
    }
    
    @Override
    protected MappingContext setRelativeXPathToContexts(MappingContext topContext, Map<IMetadataAssociation, MappingContext> topLevels) {
        // Every top-level context is rewritten in place, and topContext itself is returned
        // unchanged.
        for (Map.Entry<IMetadataAssociation, MappingContext> entry : topLevels.entrySet()) {
            MappingContext context = entry.getValue();
            context.setXPath(adaptXPath(context.getXPath(), false));
        }
        return topContext;
    }

    @Override
    protected String adaptXPath(String xpath, boolean isFromField) {
        // Each replacement is anchored at the start, so "/list/name" becomes "./name" and inner
        // segments are untouched.
        xpath = xpath.replaceFirst("^/object", ".");
        xpath = xpath.replaceFirst("^/list", ".");
        xpath = xpath.replaceFirst("^/map", ".");
        return xpath;
    }
}
