/*
 * Takes a read-only snapshot of a batch job instance. The constructor copies each property once
 * and wraps the job result in an ImmutableBatchJobResult, and the getters only return the stored
 * values. Equality and hashing depend on the instance id alone.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;

import java.io.Serializable;
import java.util.Date;

public final class ImmutableBatchJobInstance implements BatchJobInstance, Serializable {

  private static final long serialVersionUID = 3944340309787616568L;

  private final String id;
  private final BatchJobResult result;
  private final BatchJobInstanceStatus status;
  private final long recordCount;
  private final String ownerJobName;
  private final Date creationTime;

  public ImmutableBatchJobInstance(BatchJobInstance jobInstance) {
    this.id = jobInstance.getId();
    // The result is copied rather than shared, so later changes to the source's counters or step
    // results do not show through this snapshot.
    this.result = new ImmutableBatchJobResult(jobInstance.getResult());
    this.status = jobInstance.getStatus();
    this.recordCount = jobInstance.getRecordCount();
    this.ownerJobName = jobInstance.getOwnerJobName();
    this.creationTime = jobInstance.getCreationTime();
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public BatchJobResult getResult() {
    return result;
  }

  @Override
  public BatchJobInstanceStatus getStatus() {
    return status;
  }

  @Override
  public long getRecordCount() {
    return recordCount;
  }

  @Override
  public String getOwnerJobName() {
    return ownerJobName;
  }

  @Override
  public Date getCreationTime() {
    return creationTime;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof BatchJobInstance) {
      return id.equals(((BatchJobInstance) obj).getId());
    }

    return false;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
