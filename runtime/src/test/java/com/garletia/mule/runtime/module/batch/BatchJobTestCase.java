package com.garletia.mule.runtime.module.batch;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.example.BatchJobExample;
import com.garletia.mule.runtime.module.batch.internal.config.BatchBuildingDefinitionProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.message.ErrorType;

/**
 * Job 1: records split from the input go through two steps with accept policy and expression, and the on-complete
 * block receives the counts and the per-step errors.
 */
public class BatchJobTestCase {

  @Rule
  public TemporaryFolder workingDirectory = new TemporaryFolder();

  @Test
  public void definitionsAreRefusedWithoutLicense() {
    assertThrows(MuleRuntimeException.class, BatchBuildingDefinitionProvider::new);
  }

  @Test
  public void recordsGoThroughBothStepsAndOnCompleteGetsTheResult() throws Exception {
    BatchJobResult result = BatchJobExample.run(workingDirectory.getRoot(), 20);

    assertThat(result.getTotalRecords(), is(20L));
    assertThat(result.getLoadedRecords(), is(20L));
    assertThat(result.getProcessedRecords(), is(20L));
    // 7 and 14 fail in "validate"
    assertThat(result.getFailedRecords(), is(2L));
    assertThat(result.getSuccessfulRecords(), is(18L));

    BatchStepResult validate = result.getResultForStep("validate");
    assertThat(validate.getReceivedRecords(), is(20L));
    assertThat(validate.getFailedRecords(), is(2L));
    ErrorType errorType = validate.getErrorSummary().getErrorsCount().keySet().iterator().next();
    assertThat(validate.getErrorSummary().getErrorsCount().get(errorType), is(2L));

    // the failed records are not accepted by "enrich" (NO_FAILURES), the others pass through it
    BatchStepResult enrich = result.getResultForStep("enrich");
    assertThat(enrich.getReceivedRecords(), is(20L));
    assertThat(enrich.getFailedRecords(), is(0L));
  }
}
