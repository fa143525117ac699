/*
 * Wraps a FieldMetadata as a leaf of the metadata tree. It has no children and reports itself as a
 * field. Its label, mapping type and capabilities are all read from the wrapped field.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Collections;
import java.util.List;

public class CloverFieldMetadataImpl implements IDataMapperMetadata
{
    private FieldMetadata fieldMetadata;

    protected CloverFieldMetadataImpl(FieldMetadata fieldMetadata)
    {
        super();
        this.fieldMetadata = fieldMetadata;
    }

    @Override
    public <T> T getCapability(IDataMapperMetadataCapabilityType type)
    {
        // Only ICloverCapabilityType values are accepted; any other capability type fails this
        // cast with a ClassCastException.
        final ICloverCapabilityType cType = (ICloverCapabilityType) type;
        final Object propertyValue = fieldMetadata.getPropertyValue(cType
                .getPropertyName());
        // An absent property yields null; otherwise its string form is handed to the capability
        // type, so XPATH parses the __sourcePath string into an XPath.
        return propertyValue == null ? null : (T) cType
                .createCapability(propertyValue.toString());
    }

    @Override
    public List<IDataMapperMetadata> getChildren()
    {
        // An immutable empty list, because fields are always leaves.
        return Collections.emptyList();
    }

    @Override
    public IMetadataType getType()
    {
        return MetadataFieldTypeFactory
                .createMetadataFieldType(fieldMetadata);
    }

    @Override
    public String getLabel()
    {
        return TreeMetadataUtils.getFieldLabel(fieldMetadata);
    }
    
    @Override
    public boolean isField()
    {
        return true;
    }
}
