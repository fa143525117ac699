/*
 * Mutable holder for what is known about one IDoc type: control record and segment metadata from
 * the JCo IDoc library, the control record table name, a description, and the IDocId it describes.
 * Type and extended type are not stored separately. They are read through the held IDocId and are
 * null until an id is set.
 */
package com.garletia.mule.transport.sap.jco3;

import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocSegmentMetaData;

public class IDocMetadata {

    private IDocRecordMetaData controlRecordMetadata;

    private IDocSegmentMetaData iDocMetadata;

    private IDocId iDocId;

    private String controlRecordTableName;

    private String iDocDescription;

    public IDocRecordMetaData getControlRecordMetadata() {
        return controlRecordMetadata;
    }

    public void setControlRecordMetadata(IDocRecordMetaData controlRecordMetadata) {
        this.controlRecordMetadata = controlRecordMetadata;
    }

    public IDocSegmentMetaData getIDocMetaData() {
        return iDocMetadata;
    }

    public void setIDocMetaData(IDocSegmentMetaData iDocMetadata) {
        this.iDocMetadata = iDocMetadata;
    }

    public String getIDocType() {
        // Reads through the referenced IDocId, so later setter calls on that object show up here.
        return iDocId != null ? iDocId.getIDocType() : null;
    }

    public String getControlRecordTableName() {
        return controlRecordTableName;
    }

    public void setControlRecordTableName(String controlRecordTableName) {
        this.controlRecordTableName = controlRecordTableName;
    }

    public String getIDocDescription() {
        return iDocDescription;
    }

    public void setIDocDescription(String iDocDescription) {
        this.iDocDescription = iDocDescription;
    }

    public String getIDocExtendedType() {
        return iDocId != null ? iDocId.getIDocExtendedType() : null;
    }

    public void setIDocId(IDocId idocId) {
        // Stores the reference as given, without copying it.
        this.iDocId = idocId;
    }

    public IDocId getIDocId() {
        return iDocId;
    }

}
