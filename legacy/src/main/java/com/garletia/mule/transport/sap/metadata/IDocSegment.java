package com.garletia.mule.transport.sap.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One IDoc of the metadata's segment section (BEGIN_IDOC block): its name and its segments and groups.
 */
public class IDocSegment extends IDocMetadataObject {
    private String name;
    /**
     * Final and never null. Elements keep the order in which the parser adds them.
     */
    private final List<IDocElement> elements = new ArrayList<IDocElement>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The live list: the parser adds to it. */
    public List<IDocElement> getElements() {
        return elements;
    }
}
