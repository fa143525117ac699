/*
 * Serializable holder for the outcome of one data load: source and target names, a batch id,
 * elapsed time and record totals. It has no behaviour beyond plain getters and setters, so the
 * totals stay consistent only if the caller sets them that way, as the test's storeSummary does
 * from a single job result.
 */
package com.garletia.mule.test.batch.functional.dataloading;

import java.io.Serializable;

public class Summary implements Serializable {
    private static final long serialVersionUID = -176572429602662337L;

    private String collectionName;
    /**
     * Boxed, so it can be null until set, unlike the primitive counts below, which start at 0.
     */
    private Long duplicateRecords;
    private String dataSourceName;
    private String batchId;
    /**
     * Held as text rather than a number; the test's storeSummary leaves it null.
     */
    private String elapsedTime;
    private long recordCount;
    private long recordsSuccessful;
    private long recordsFailed;

    public Summary() {}

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public Long getDuplicateRecords() {
        return duplicateRecords;
    }

    public void setDuplicateRecords(Long duplicateRecords) {
        this.duplicateRecords = duplicateRecords;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }

    public long getRecordsSuccessful() {
        return recordsSuccessful;
    }

    public void setRecordsSuccessful(long recordsSuccessful) {
        this.recordsSuccessful = recordsSuccessful;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public void setRecordsFailed(long recordsFailed) {
        this.recordsFailed = recordsFailed;
    }
}
