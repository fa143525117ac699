/*
 * Runs four jobs from the result config with generated payloads of 100 records, waits for
 * termination and checks the counts in the job's BatchJobResult. The counts are total, successful
 * and failed records, plus per-step received, successful and failed counts in the all-successful
 * case. Results are read from the instance returned by getUpdatedInstance after termination, not
 * from the one doTest returned.
 */
package com.garletia.mule.test.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

import java.util.List;

import org.junit.Test;

public class BatchResultTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "batch-result-config.xml";
  }

  /**
   * Only delegates to the superclass, so setup is unchanged.
   */
  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
  }

  @Test
  public void allSuccessful() throws Exception {
    List<String> testPayload = createRandomPayload(100);
    BatchJobInstance jobInstance = doTest("AllSucessful", testPayload);
    awaitJobTermination();
    assertTrue(wasJobSuccessful());

    // jobInstance is replaced by the refreshed instance so that both getResult and getId below
    // read the same object.
    jobInstance = getUpdatedInstance(jobInstance);
    BatchJobResult result = jobInstance.getResult();
    assertNotNull(result);

    assertEquals(jobInstance.getId(), result.getBatchJobInstanceId());
    assertEquals(testPayload.size(), result.getTotalRecords());
    assertEquals(testPayload.size(), result.getSuccessfulRecords());
    assertEquals(0, result.getFailedRecords());

    // Both steps, including the one named unreachable, must have received all 100 records and
    // failed none.
    BatchStepResult stepResult = result.getResultForStep("failureStep");
    assertEquals(testPayload.size(), stepResult.getReceivedRecords());
    assertEquals(testPayload.size(), stepResult.getSuccessfulRecords());
    assertEquals(0, stepResult.getFailedRecords());

    stepResult = result.getResultForStep("unreachable");
    assertEquals(testPayload.size(), stepResult.getReceivedRecords());
    assertEquals(testPayload.size(), stepResult.getSuccessfulRecords());
    assertEquals(0, stepResult.getFailedRecords());
  }

  @Test
  public void allFailed() throws Exception {
    List<String> testPayload = createRandomPayload(100);
    BatchJobInstance jobInstance = doTest("AllFailed", testPayload);

    awaitJobTermination();
    assertFalse(wasJobSuccessful());

    BatchJobResult result = getUpdatedInstance(jobInstance).getResult();
    assertNotNull(result);

    assertEquals(testPayload.size(), result.getTotalRecords());
    assertEquals(0, result.getSuccessfulRecords());
    assertEquals(testPayload.size(), result.getFailedRecords());
  }

  @Test
  public void someFailedInMiddleStep() throws Exception {
    int total = 100;
    int failed = 30;
    // 70 random entries are created, then 30 "fail" entries are appended at the end, giving 100
    // records. createRandomPayload must therefore return a mutable list.
    List<String> testPayload = createRandomPayload(total - failed);

    for (int i = 0; i < failed; i++) {
      testPayload.add("fail");
    }

    BatchJobInstance jobInstance = doTest("SomeFailedInMiddleStep", testPayload);

    awaitJobTermination();
    assertFalse(wasJobSuccessful());

    BatchJobResult result = getUpdatedInstance(jobInstance).getResult();
    assertNotNull(result);

    // With total 100 and failed 30, the result must show 100 total, 70 successful and 30 failed
    // records.
    assertEquals(testPayload.size(), result.getTotalRecords());
    assertEquals(total - failed, result.getSuccessfulRecords());
    assertEquals(failed, result.getFailedRecords());
  }

  @Test
  public void someFailedInAggregator() throws Exception {
    int total = 100;
    int failed = 30;
    List<String> testPayload = createRandomPayload(total - failed);

    for (int i = 0; i < failed; i++) {
      // Inserting at index 0 places the 30 "fail" entries first, as records 0 to 29, ahead of the
      // 70 random ones, whereas the middle-step test puts them last.
      testPayload.add(0, "fail");
    }

    BatchJobInstance jobInstance = doTest("SomeFailedInAggregator", testPayload);

    awaitJobTermination();
    assertFalse(wasJobSuccessful());

    BatchJobResult result = getUpdatedInstance(jobInstance).getResult();
    assertNotNull(result);

    assertEquals(testPayload.size(), result.getTotalRecords());
    assertEquals(total - failed, result.getSuccessfulRecords());
    assertEquals(failed, result.getFailedRecords());
  }

}
