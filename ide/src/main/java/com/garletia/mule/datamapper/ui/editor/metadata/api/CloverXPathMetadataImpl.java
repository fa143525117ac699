/*
 * Structural tree node for a path segment that has no graph of its own. It holds only its XPath,
 * takes its label from the path's last element name, and always reports an element type.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

public class CloverXPathMetadataImpl extends AbstractChildAwareCloverNodeMetadata
{
    private XPath xpath;

    public CloverXPathMetadataImpl(final XPath xpath)
    {
        super();
        this.xpath = xpath;
    }

    @Override
    public IMetadataType getType()
    {
        return ElementMetadataType.get();
    }

    @Override
    public String getLabel()
    {
        return xpath.getLastPathElementName();
    }

    @Override
    public <T> T getCapability(final IDataMapperMetadataCapabilityType type)
    {
        // Only XPATH is answered, straight from the stored path; every other type gives null.
        if (type.equals(CloverMetadataCapabilityType.XPATH))
        {
            return (T) xpath;
        }
        return null;
    }
}
