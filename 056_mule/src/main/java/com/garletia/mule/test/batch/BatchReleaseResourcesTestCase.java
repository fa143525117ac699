package com.garletia.mule.test.batch;

import static com.garletia.mule.test.batch.BatchTestHelper.containsExceptionInChain;
import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import io.qameta.allure.Description;
import io.qameta.allure.Issue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.mule.runtime.api.serialization.SerializationException;

/**
 * This tests the release of batch instance resources.
 */
public class BatchReleaseResourcesTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "simple-batch-config.xml";
  }

  @Test
  public void testIssue() throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstance jobInstance = doTest("basic", testPayload);
    verifyResourcesReleased(jobInstance);
  }

  /**
   * Verifies that when a failure occurs during the batch processing (e.g. serialization failure)
   * the runtime resources are cleaned up. <p>
   *
   * Coverage for W-17935223.
   */
  @Test
  @Issue("W-17935223")
  @Description("Resources weren't being cleanup when an exception results in FAILED_LOADING state.")
  public void testFailedOnLoading() throws Exception {
    String jobName = "failedOnLoading";
    // The Thread element cannot be serialized, so loading the records fails after the job instance
    // is created.
    List<Object> payload = asList("Apple", "Banana", Thread.currentThread());
    Exception caughtException = assertThrows(Exception.class, () -> doTest(jobName, payload));

    // A Thread instance is added in the payload to make the serialization of the records
    // fail while the job is loading.
    assertThat("Expected to find SerializationException in the exception chain",
               containsExceptionInChain(SerializationException.class, caughtException),
               is(true));

    // The failed instance is still stored under the job name, so its status and id can be checked.
    BatchJobInstanceAdapter jobInstance = (BatchJobInstanceAdapter) jobInstanceStore.getJobInstances(jobName).next();
    // Failure is caught during the load phase.
    assertThat(jobInstance.getStatus(), is(BatchJobInstanceStatus.FAILED_LOADING));
    // Verify that the failure didn't prevent the cleanup of the resources for the job instance.
    verifyResourcesReleased(jobInstance);
  }

  /**
   * Waits for the job to end, then checks that no file in the working directory's queuestore
   * folder has the instance id in its name; a missing or unreadable folder counts as released.
   */
  private void verifyResourcesReleased(BatchJobInstance jobInstance) throws Exception {
    awaitJobTermination();

    String jobInstanceId = jobInstance.getId();

    File f = new File(muleContext.getConfiguration().getWorkingDirectory() + System.getProperty("file.separator") + "queuestore");
    // list() returns null if the path is not a readable directory.
    if (f.exists() && f.list() != null) {
      // No file left in the queuestore may be associated with the job instance
      for (String fileName : f.list()) {
        assertThat(fileName.contains(jobInstanceId), is(false));
      }
    }
  }

}
