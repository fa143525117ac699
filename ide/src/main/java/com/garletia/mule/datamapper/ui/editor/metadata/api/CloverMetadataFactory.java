/*
 * Static factory for the three tree node kinds: XPath nodes for paths that have no graph, graph
 * nodes, and field leaves. The tree builder in this package uses it while assembling the tree.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

public class CloverMetadataFactory
{
    public static CloverXPathMetadataImpl createXPathElement(final XPath xpath)
    {
        return new CloverXPathMetadataImpl(xpath);
    }
    
    public static CloverGraphMetadataImpl createGraphElement(final GraphMetadata graphMetadata)
    {
        return new CloverGraphMetadataImpl(graphMetadata);
    }
    
    public static CloverFieldMetadataImpl createFieldElement(final FieldMetadata field)
    {
        return new CloverFieldMetadataImpl(field);
    }
}
