// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

public class DefaultMetaDataKey implements MetaDataKey {
    private final String id;
    private final String displayName;

    public DefaultMetaDataKey(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    private String category;
    public void setCategory(String category) { this.category = category; }
    public String getCategory() { return category; }
    public String toString() { return id; }
}
