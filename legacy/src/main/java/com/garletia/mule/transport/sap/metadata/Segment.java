package com.garletia.mule.transport.sap.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment (BEGIN_SEGMENT block): its attributes as the metadata text gives them, and its fields.
 */
public class Segment extends IDocElement {
    private String name;
    private String type;
    /**
     * A primitive, so a segment whose metadata never sets it reads as not qualified.
     */
    private boolean qualified;
    /**
     * Final and never null. Fields keep the order in which the parser adds them.
     */
    private final List<Field> fields = new ArrayList<Field>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isQualified() {
        return qualified;
    }

    public void setQualified(boolean qualified) {
        this.qualified = qualified;
    }

    /** The live list: the parser adds to it. */
    public List<Field> getFields() {
        return fields;
    }
}
