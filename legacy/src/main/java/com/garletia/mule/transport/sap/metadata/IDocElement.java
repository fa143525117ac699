package com.garletia.mule.transport.sap.metadata;

/**
 * An element of an IDoc's segment structure: a segment or a segment group, with the attributes both carry.
 */
public abstract class IDocElement extends IDocMetadataObject {
    /**
     * These attributes are stored as the text the metadata gives them. Nothing here parses or
     * checks level, loop minimum or loop maximum as numbers.
     */
    private String status;
    private String level;
    private String loopMin;
    private String loopMax;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLoopMin() {
        return loopMin;
    }

    public void setLoopMin(String loopMin) {
        this.loopMin = loopMin;
    }

    public String getLoopMax() {
        return loopMax;
    }

    public void setLoopMax(String loopMax) {
        this.loopMax = loopMax;
    }
}
