package com.garletia.mule.transport.sap.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment group (BEGIN_GROUP block): its attributes and the segments and groups nested in it.
 */
public class SegmentGroup extends IDocElement {
    /**
     * Kept as a string like the inherited attributes. Groups nest through elements, which may hold
     * further groups.
     */
    private String number;
    private final List<IDocElement> elements = new ArrayList<IDocElement>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The live list: the parser adds to it. */
    public List<IDocElement> getElements() {
        return elements;
    }
}
