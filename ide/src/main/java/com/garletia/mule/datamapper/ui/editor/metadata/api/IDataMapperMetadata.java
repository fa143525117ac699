/*
 * Common view of a metadata tree node: capability lookup, children, mapping type, label and
 * leaf-field flag.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import java.util.List;

public interface IDataMapperMetadata 
{
    <T> T getCapability(final IDataMapperMetadataCapabilityType type);
    
    public List<IDataMapperMetadata> getChildren();
    
    public IMetadataType getType();
    
    public String getLabel();
    
    public boolean isField();
}
