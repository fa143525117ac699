// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.property;

public class DescriptionMetaDataProperty {
    private final String description;

    public DescriptionMetaDataProperty(String description) { this.description = description; }

    public String getDescription() { return description; }
}
