/*
 * Holds parsed IDoc metadata as mutable bean properties: the control, data and status records,
 * plus the list of segments.
 */
package com.garletia.mule.transport.sap.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This is the root object, representing <code>IDoc</code> metadata
 * </p>
 *
 */
public class IDocMetadata extends IDocMetadataObject {

    private Record control;
    private Record data;
    private Record status;
    /**
     * Starts as an empty list, so the getter returns null only after setiDocSegments(null). The
     * getter hands out this live list, so callers can add segments to it directly.
     */
    private List<IDocSegment> iDocSegments = new ArrayList<IDocSegment>();

    public Record getControl() {
        return control;
    }

    public void setControl(Record control) {
        this.control = control;
    }

    public Record getData() {
        return data;
    }

    public void setData(Record data) {
        this.data = data;
    }

    public Record getStatus() {
        return status;
    }

    public void setStatus(Record status) {
        this.status = status;
    }

    public List<IDocSegment> getiDocSegments() {
        return iDocSegments;
    }

    public void setiDocSegments(List<IDocSegment> iDocSegments) {
        this.iDocSegments = iDocSegments;
    }
}
