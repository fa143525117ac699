/*
 * Extends the public job result with the mutators the engine uses while a job runs: a start and
 * stop clock, counters for loaded and total records, per-record step tallies through updateFor,
 * and setters that record an error for the input, loading and on-complete phases.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.privileged.BatchStepResultsProvider;

import java.util.Collection;

public interface BatchJobResultAdapter extends BatchJobResult, BatchStepResultsProvider {

  long startClock();

  long stopClock();

  long incrementLoadedRecords(long numberOfLoadedRecords);

  void updateFor(BatchJobAdapter job, Collection<Record> records);

  void setTotalRecords(long totalRecords);

  void setInputPhaseError(BatchError inputPhaseError);

  void setLoadingPhaseError(BatchError loadingPhaseError);

  void setOnCompletePhaseError(BatchError onCompletePhaseError);
}
