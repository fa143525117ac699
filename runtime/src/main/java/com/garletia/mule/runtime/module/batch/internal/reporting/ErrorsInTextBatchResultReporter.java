/*
 * Renders a text table of error counts per error type and step for a finished batch job, or an
 * empty string when no record failed. Steps are visited in the order the job returns them, and
 * each step's error summary contributes one row per error type.
 */
package com.garletia.mule.runtime.module.batch.internal.reporting;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.message.ErrorType;

/**
 * Basic implementation of the {@link BatchResultReporter} that reports the error counts per step of the batch result as text.
 */
public class ErrorsInTextBatchResultReporter implements BatchResultReporter<String> {


  @Override
  public String buildReport(BatchJob runningInstance, BatchJobResult jobResult) {

    // Returns before any table is built, giving the empty string rather than a header-only table.
    if (jobResult.getFailedRecords() == 0) {
      return StringUtils.EMPTY;
    }

    final SimpleLoggingTable table = new SimpleLoggingTable();
    table.addColumn("Error Type", 50);
    table.addColumn("Step", 50);
    table.addColumn("Count", 50);

    for (BatchStep step : runningInstance.getSteps()) {
      BatchStepResult result = jobResult.getResultForStep(step.getName());

      for (Map.Entry<ErrorType, Long> entry : result.getErrorSummary().getErrorsCount().entrySet()) {
        // Example: a step named load whose summary counts 3 errors of one type adds the row [that
        // type's toString, load, 3].
        table.addDataRow(new String[] {entry.getKey().toString(), step.getName(), entry.getValue().toString()});
      }
    }

    return table.toString();
  }

}
