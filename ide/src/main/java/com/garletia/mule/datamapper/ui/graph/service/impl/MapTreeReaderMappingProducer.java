/*
 * Reader mapping producer for map payloads. Every top-level context XPath has its first segment
 * replaced by ".". Names are unescaped with QNameUtils when the server definition's Mule version
 * is below 3.5.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;

import java.util.Map;

import org.aldetec.component.tree.reader.mappping.MappingContext;
import org.mule.common.MuleVersion;
import org.mule.tooling.core.runtime.server.ServerDefinition;

public class MapTreeReaderMappingProducer extends TreeReaderMappingProducer {

    /**
     * Oldest version that needs no unescaping.
     */
    private static final String MULE_3_5_VERSION = "3.5";

    public MapTreeReaderMappingProducer() {
        super(false);
    }

    @Override
    protected MappingContext setRelativeXPathToContexts(MappingContext topContext, Map<IMetadataAssociation, MappingContext> topLevels) {
        for (Map.Entry<IMetadataAssociation, MappingContext> entry : topLevels.entrySet()) {
            MappingContext context = entry.getValue();
            context.setXPath(adaptXPath(context.getXPath(), false));
        }
        return topContext;
    }

    @Override
    protected String adaptXPath(String xpath, boolean isFromField) {
        String result = xpath;
        ServerDefinition serverDefinition = getServerDefinition();
        // Without a server definition no unescaping happens.
        if (serverDefinition != null) {
            if (needsXPathUnescape(serverDefinition)) {
                result = QNameUtils.unEscapeName(result);
            }
        }

        // "/map/key/sub" finds the slash at 4 and becomes "./key/sub"; "/map" has no later slash
        // and becomes ".". Field paths keep their first segment.
        if (!isFromField) {
            int slashIndex = result.indexOf('/', 1);
            if (slashIndex > 0) {
                result = new StringBuilder(".").append(result.substring(slashIndex)).toString();
            } else {
                result = ".";
            }
        }

        return result;
    }

    protected boolean needsXPathUnescape(ServerDefinition serverDefinition) {
        // True for versions below 3.5, which then get unescaped names.
        return !new MuleVersion(serverDefinition.getVersion()).atLeast(MULE_3_5_VERSION);
    }

}
