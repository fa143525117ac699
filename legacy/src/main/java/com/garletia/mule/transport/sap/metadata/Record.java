package com.garletia.mule.transport.sap.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A control, data or status record (BEGIN_CONTROL_RECORD ... block) and its fields.
 */
public class Record extends IDocMetadataObject {
    /**
     * Final and never null, so a record with no fields yields an empty list.
     */
    private final List<Field> fields = new ArrayList<Field>();

    /** The live list: the parser adds to it. */
    public List<Field> getFields() {
        return fields;
    }
}
