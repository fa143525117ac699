/*
 * Implements IMappingAccessors for the output side of a metadata association, so code written
 * against that interface reads and writes the association's output metadata.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.IMappingAccessors;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

public class OutputMappingAccessors implements IMappingAccessors {
    @Override
    public GraphMetadata getMetadata(IMetadataAssociation metadataMapping) {
        return metadataMapping.getOutput();
    }

    @Override
    public void setMetadata(IMetadataAssociation metadataMapping, GraphMetadata metadata) {
        metadataMapping.setOutput(metadata);
    }
}
