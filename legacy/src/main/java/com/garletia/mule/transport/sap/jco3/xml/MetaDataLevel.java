package com.garletia.mule.transport.sap.jco3.xml;

/**
 * DataSense metadata can get complex in size and is not always needed.
 * This enum exists to control which amount of metadata we want to receive
 * 
 */
public enum MetaDataLevel {
    
    /**
     * The strings are what toString returns, so they are the textual form of each level.
     */
    EXECUTION("execution"),
    FULL_METADATA("full"),
    MINIMUM_METADATA("minimum"),
    DATASENSE_METADATA("datasense");
    
    /**
     * Kept package-visible alongside the getter.
     */
    final String level;
    MetaDataLevel(String level) {
        this.level = level;
    }
    
    public String getLevel() {
        return this.level;
    }
    
    public boolean isExecution() {
        return EXECUTION.equals(this);
    }
    
    public boolean isFullMetadata() {
        return FULL_METADATA.equals(this);
    }
    
    public boolean isMinimumMetadata() {
        return MINIMUM_METADATA.equals(this);
    }
    
    public boolean isDatasenseMetadata() {
        return DATASENSE_METADATA.equals(this);
    }
    
    @Override
    public String toString() {
        return getLevel();
    }
}
