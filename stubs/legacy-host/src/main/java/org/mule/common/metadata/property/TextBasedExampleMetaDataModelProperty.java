// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.property;

import org.mule.common.metadata.MetaDataModelProperty;

public class TextBasedExampleMetaDataModelProperty implements MetaDataModelProperty {
    private final String exampleContent;

    public TextBasedExampleMetaDataModelProperty(String exampleContent) { this.exampleContent = exampleContent; }

    public String getExampleContent() { return exampleContent; }
}
