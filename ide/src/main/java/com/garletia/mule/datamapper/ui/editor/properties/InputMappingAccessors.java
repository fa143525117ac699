/*
 * A mapping accessor bound to the input side of an association: it reads and writes only the
 * association's input metadata, and never its output.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.IMappingAccessors;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

public class InputMappingAccessors implements IMappingAccessors
{

    @Override
    public GraphMetadata getMetadata(IMetadataAssociation mapping)
    {
        return mapping.getInput();
    }

    @Override
    public void setMetadata(IMetadataAssociation mapping, GraphMetadata metadata)
    {
        mapping.setInput(metadata);
    }

}
