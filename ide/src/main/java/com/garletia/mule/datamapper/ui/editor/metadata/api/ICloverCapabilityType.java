/*
 * A capability type whose value is parsed from a named property string.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

public interface ICloverCapabilityType extends IDataMapperMetadataCapabilityType
{
    public <T> T createCapability(final String propertyValue);
    
    public String getPropertyName();
}
