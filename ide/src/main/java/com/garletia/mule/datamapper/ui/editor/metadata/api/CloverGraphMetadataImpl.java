/*
 * Wraps a GraphMetadata as a tree node that can hold children. Its label comes from the graph's
 * context name. Its capabilities are parsed from graph properties, the same way as for fields. Its
 * mapping type is chosen from the graph's data structure: plain objects become a single element
 * type, and collections become a list of elements.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

public class CloverGraphMetadataImpl extends AbstractChildAwareCloverNodeMetadata
{
    private GraphMetadata graphMetadata;

    protected CloverGraphMetadataImpl(GraphMetadata graphMetadata)
    {
        super();
        this.graphMetadata = graphMetadata;
    }

    @Override
    public <T> T getCapability(IDataMapperMetadataCapabilityType type)
    {
        // Only ICloverCapabilityType values are accepted; any other type fails this cast.
        final ICloverCapabilityType cType = (ICloverCapabilityType) type;
        final Object propertyValue = graphMetadata.getPropertyValue(cType
                .getPropertyName());
        // Returns null when the graph lacks the property; otherwise the capability type parses its
        // string form.
        return propertyValue == null ? null : (T) cType
                .createCapability(propertyValue.toString());
    }

    @Override
    public String getLabel()
    {
        return TreeMetadataUtils.getMetadataContextName(graphMetadata);
    }

    @Override
    public IMetadataType getType()
    {
        final DataStructure dataStructure = TreeMetadataUtils
                .getDataStructure(graphMetadata);
        // A null or unrecognised data structure matches none of these branches and falls through
        // to the element type at the end.
        if (DataStructure.OBJECT.equals(dataStructure))
        {
            return ElementMetadataType.get(); 
        }
        else if (DataStructure.MULTI_DIMENSIONAL_COLLECTION
                .equals(dataStructure))
        {
            // Multi-dimensional collections get the same list-of-element type as
            // single-dimensional ones, so the two kinds are not distinguished here.
            return new ListMetadataType(ElementMetadataType.get());
        }
        else if (DataStructure.SINGLE_DIMENSIONAL_COLLECTION
                .equals(dataStructure))
        {
            return new ListMetadataType(ElementMetadataType.get());
        }
        else
            // Safe default
            return ElementMetadataType.get();
    }
}
