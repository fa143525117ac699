package com.garletia.mule.datamapper.ui.editor.metadata.api;

/**
 * Lets callers request capabilities without depending on Clover-specific types.
 */
public interface IDataMapperMetadataCapabilityType
{
    // Marker interface for metadata capability types
}
