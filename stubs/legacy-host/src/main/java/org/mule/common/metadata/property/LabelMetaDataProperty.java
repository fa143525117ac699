// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.property;

public class LabelMetaDataProperty {
    private final String label;

    public LabelMetaDataProperty(String label) { this.label = label; }

    public String getLabel() { return label; }
}
