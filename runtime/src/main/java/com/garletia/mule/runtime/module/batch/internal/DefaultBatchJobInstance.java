/*
 * Holds the mutable state of one batch job instance: its id, owning job name, status, queue name,
 * record count and creation time. It also keeps the triggering event wrapped by BatchEventWithSpan
 * and a DefaultBatchJobResult created for the same id. Identity rests on the id alone.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.util.Date;

import org.mule.runtime.core.api.event.CoreEvent;

public class DefaultBatchJobInstance implements BatchJobInstanceAdapter {

  private static final long serialVersionUID = -7245137527828893685L;

  private final String id;
  private final String ownerJobName;
  private String queueName;
  private final DefaultBatchJobResult result;
  /**
   * Null until setStatus is first called, because the constructor never sets it.
   */
  private BatchJobInstanceStatus status;
  private final BatchEventWithSpan event;
  private long recordCount = 0;
  /**
   * Taken when the object is constructed.
   */
  private final Date creationTime;

  public DefaultBatchJobInstance(String id, String ownerJobName, CoreEvent muleEvent) {
    this.id = id;
    this.ownerJobName = ownerJobName;
    creationTime = new Date();
    result = new DefaultBatchJobResult(id);
    event = BatchEventWithSpan.of(muleEvent);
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
  public void setStatus(BatchJobInstanceStatus status) {
    this.status = status;
  }

  @Override
  public long getRecordCount() {
    return recordCount;
  }

  /**
   * Also copies the count into the result's total records, so the two values stay in step.
   */
  @Override
  public void setRecordCount(long recordCount) {
    this.recordCount = recordCount;
    result.setTotalRecords(recordCount);
  }

  @Override
  public Date getCreationTime() {
    return creationTime;
  }

  @Override
  public String getOwnerJobName() {
    return ownerJobName;
  }

  @Override
  public BatchEventWithSpan getBatchEvent() {
    return event;
  }

  @Override
  public String getQueueName() {
    return queueName;
  }

  @Override
  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  /**
   * Equal to any BatchJobInstance with the same id, whatever its implementation or state; hashCode
   * also uses only the id, so the two stay consistent.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof BatchJobInstance) {
      return this.getId().equals(((BatchJobInstance) obj).getId());
    }

    return false;
  }

  @Override
  public int hashCode() {
    return this.getId().hashCode();
  }
}
