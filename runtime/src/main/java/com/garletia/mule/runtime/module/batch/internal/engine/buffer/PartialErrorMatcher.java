package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.List;

import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Utility class which matches an exception thrown by a cloud connector during partial error scenarios with
 * the record which actually failed on each case.
 *
 * This class will make use of the {@link BulkOperationResult} object carried as the event payload.
 * Such objects can or cannot tell us exactly which record failed, depending on the ID field is present on
 * the return objects. When the ID is unavailable, the {@link BulkOperationResult} only tells us how many
 * elements failed and how many succeeded, but not which ones.
 *
 * Because of that, we must rely on the order in which items appear both at the result list and on the records
 * list. This assumes that Mule preserves that order and that cloud connectors do also. That is the only way
 * to match results with records which is specially useful when its not possible to match either through the record ID
 * or the object ID.
 * 
 */
public class PartialErrorMatcher {

  private BatchStep step;
  private final boolean exceptionsDisabled;

  /**
   * When exceptionsDisabled is true, failed records get only the extracted batch error, not the
   * raw exception.
   */
  public PartialErrorMatcher(BatchStep step, boolean exceptionsDisabled) {
    this.step = step;
    this.exceptionsDisabled = exceptionsDisabled;
  }

  /**
   * Marks the failed records of a bulk operation; does nothing when the payload is not a
   * BulkOperationResult.
   */
  public void match(List<Record> records, CoreEvent event) {

    BulkOperationResult<?> result = getOperationResult(event);
    if (result == null) {
      // this is not a partial error scenario
      return;
    }

    doMatch(records, result);
  }

  private <T> void doMatch(List<Record> records, BulkOperationResult<T> result) {
    List<BulkItem<T>> recordResults = result.getItems();
    // Two empty lists count as a match, and nothing is marked.
    int recordsSize = records.size();
    int resultSize = recordResults.size();

    // Matching is by position, so both lists must be the same length; for example, 10 records
    // against 9 results cannot be aligned and fails.
    if (recordsSize != resultSize) {
      throw new IllegalStateException(format("Could not do partial error matching. Got %d records from batch but %d from bulkOperationResults."
          + " Sizes should match. This is probably a bug in the Cloud Connector",
                                             recordsSize, resultSize));
    }

    // Item i of the result belongs to record i; successful items leave their record as is.
    for (int i = 0; i < recordsSize; i++) {
      BulkItem<T> recordResult = recordResults.get(i);
      if (!recordResult.isSuccessful()) {
        Record record = records.get(i);

        // The batch error is always recorded. The raw exception is added on top only when
        // exceptions are enabled, so a failed record can be marked twice in the same step.
        record.markAsFailedInStep(step, BatchUtils.extractError(recordResult.getException()));
        if (!exceptionsDisabled) {
          record.markAsFailedInStep(step, recordResult.getException());
        }
      }
    }
  }

  private BulkOperationResult<?> getOperationResult(CoreEvent event) {
    Object payload = event.getMessage().getPayload().getValue();
    // A null payload fails the instanceof check and yields null, so match returns without marking
    // anything.
    return payload instanceof BulkOperationResult ? (BulkOperationResult<?>) payload : null;
  }
}
