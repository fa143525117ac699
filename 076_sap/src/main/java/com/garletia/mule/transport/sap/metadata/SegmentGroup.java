package com.garletia.mule.transport.sap.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment group (BEGIN_GROUP block): its attributes and the segments and groups nested in it.
 */
public class SegmentGroup extends IDocElement {
    private String number;
    private String status;
    private String level;
    private String loopMin;
    private String loopMax;
    private final List<IDocElement> elements = new ArrayList<IDocElement>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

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

    /** The live list: the parser adds to it. */
    public List<IDocElement> getElements() {
        return elements;
    }
}
