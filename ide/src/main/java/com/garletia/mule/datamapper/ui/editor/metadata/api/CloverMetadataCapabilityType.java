/*
 * Lists the capabilities that are read from metadata properties; XPATH reads the __sourcePath
 * property and parses it into an XPath.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

public enum CloverMetadataCapabilityType implements ICloverCapabilityType
{
    XPATH("__sourcePath")
    {
        @Override
        public XPath createCapability(String propertyValue)
        {
            return XPath.fromString(propertyValue);
        }
    };

    /**
     * Name of the metadata property holding this capability's raw string value.
     */
    private String property;

    CloverMetadataCapabilityType(String property)
    {
        this.property = property;
    }

    @Override
    public String getPropertyName()
    {
        return property;
    }
}
