/*
 * Exercises the BatchManager API against the jobs in the config. Each test starts one instance
 * with a 30000-record random payload and drives it through the manager: lookup, listing, cancel,
 * stop, resume or delete. It then waits for termination and checks the status, the listener
 * counters and the kind of object the manager hands back. Immutability is checked by exact runtime
 * class name. Serializability is checked by a round trip through an unmanaged persistent object
 * store created in doSetUp. After every test an @After hook polls until no transactions are open.
 */
package com.garletia.mule.test.batch;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.CANCELLED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.EXECUTING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.STOPPED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.junit.Assert.assertThat;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.tck.probe.JUnitProbe;
import org.mule.tck.probe.PollingProber;

@Feature("Batch module")
@Story("Batch job management")
public class BatchManagerTestCase extends AbstractBatchTestCase {

  /**
   * Both names must match jobs declared in batch-manager-config.xml.
   */
  private static final String jobName = "batchManager";
  private static final String failingJobName = "failingBatchManagerJob";

  /**
   * Used as the random payload size and again as the expected processed and successful record
   * counts after a resume.
   */
  private static final int TEST_PAYLOAD_SIZE = 30000;

  @Inject
  @Named("batch.manager")
  private BatchManager batchManager;

  @Inject
  private ObjectStoreManager osManager;

  private ObjectStore<Serializable> os;

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    // Store named "test", used only by assertSerializable.
    os = osManager.createObjectStore("test", ObjectStoreSettings.unmanagedPersistent());
  }

  @Override
  protected String getConfigFile() {
    return "batch-manager-config.xml";
  }

  // polls until no transactions remain open
  @After
  public void waitForPendingWorkToFinish() {
    // Checks up to 10 seconds at 1-second intervals; an assertion error thrown from test() counts
    // as not-yet and is retried until the timeout.
    PollingProber prober = new PollingProber(10000, 1000);
    prober.check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        assertNoOpenTransactions();
        return true;
      }
    });
  }

  @Test
  public void getJobs() throws Exception {
    Collection<BatchJob> jobs = batchManager.getBatchJobs();
    // Exactly two jobs are expected; the name check below assumes the collection yields jobName
    // first.
    assertThat(jobs, hasSize(2));
    BatchJob job = jobs.iterator().next();
    checkImmutable(job);
    assertThat(job.getName(), is(jobName));
  }

  @Test
  public void crud() throws Exception {
    BatchJobInstanceAdapter jobInstance = startInstance(jobName);

    BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
    checkImmutable(retrieved);
    // The manager's object is a different class from the adapter, so this relies on equals
    // accepting the two as equal.
    assertThat(retrieved, is(jobInstance));

    Iterator<BatchJobInstance> it = batchManager.getJobInstances(jobName);

    assertThat(it.hasNext(), is(true));
    retrieved = it.next();
    checkImmutable(retrieved);
    assertThat(retrieved.getId(), is(jobInstance.getId()));
    // Exactly one instance exists for jobName at this point.
    assertThat(it.hasNext(), is(false));

    // Deletion is done only after termination; afterwards a lookup by the same id must return
    // null.
    awaitJobTermination();
    batchManager.delete(jobInstance.getOwnerJobName(), jobInstance.getId());
    assertThat(batchManager.getJobInstance(jobName, jobInstance.getId()), is(nullValue()));
  }

  @Test
  public void cancel() throws Exception {
    BatchJobInstance jobInstance = startInstance(jobName);

    batchManager.cancel(jobName, jobInstance.getId());

    awaitJobTermination();
    // A cancelled run is still expected to leave wasJobSuccessful true; the cancel shows up as one
    // cancelled notification instead.
    assertThat(wasJobSuccessful(), is(true));
    assertThat(listener.getJobCancelled(), is(1));
    assertThat(batchManager.getExecutingInstances().hasNext(), is(false));

    BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
    checkImmutable(retrieved);
    assertThat(retrieved.getStatus(), is(CANCELLED));
  }

  @Test
  public void cancelAllRunningInstances() throws Exception {
    BatchJobInstance jobInstance = startInstance(jobName);

    // Same expectations as cancel, but reached through the bulk call with no job name or id.
    batchManager.cancelAllRunningInstances();

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(listener.getJobCancelled(), is(1));
    assertThat(batchManager.getExecutingInstances().hasNext(), is(false));

    BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
    checkImmutable(retrieved);
    assertThat(retrieved.getStatus(), is(CANCELLED));
  }

  @Test
  public void stop() throws Exception {
    BatchJobInstance jobInstance = startInstance(jobName);

    batchManager.stop(jobName, jobInstance.getId());
    assertStopped(jobInstance);
  }

  @Test
  public void resume() throws Exception {
    BatchJobInstanceAdapter jobInstance = startInstance(jobName);

    batchManager.stop(jobName, jobInstance.getId());
    assertStopped(jobInstance);

    // reset() runs between stop and resume; the listener below must then report exactly one
    // successful job.
    reset();
    batchManager.resume(jobName, jobInstance.getId());

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(listener.getJobSuccessful(), is(1));

    jobInstance = getUpdatedInstance(jobInstance);

    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
    // Both counts must equal the full 30000 after stop plus resume; new Long boxes the int so is()
    // compares it with the Long results.
    assertThat(jobInstance.getResult().getProcessedRecords(), is(new Long(TEST_PAYLOAD_SIZE)));
    assertThat(jobInstance.getResult().getSuccessfulRecords(), is(new Long(TEST_PAYLOAD_SIZE)));
  }

  /**
   * Resuming an instance that is still executing must throw IllegalStateException.
   */
  @Test(expected = IllegalStateException.class)
  public void resumeInWrongState() throws Exception {
    BatchJobInstanceAdapter jobInstance = startInstance(jobName);

    try {
      batchManager.resume(jobName, jobInstance.getId());
    } finally {
      // Waits in finally so the job ends even when resume throws, leaving no running instance for
      // the @After check.
      awaitJobTermination();
    }
  }

  /**
   * Shared by stop and resume: the job must end, log one stopped notification, leave nothing
   * executing and be stored as STOPPED.
   */
  private void assertStopped(BatchJobInstance jobInstance) throws Exception {
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(listener.getJobStopped(), is(1));
    assertThat(batchManager.getExecutingInstances().hasNext(), is(false));

    BatchJobInstance retrieved = batchManager.getJobInstance(jobName, jobInstance.getId());
    checkImmutable(retrieved);
    assertThat(retrieved.getStatus(), is(STOPPED));
  }

  @Test
  public void getExecutingInstances() throws Exception {
    BatchJobInstance jobInstance = startInstance(jobName);

    Iterator<BatchJobInstance> it = batchManager.getExecutingInstances();

    assertThat(it.hasNext(), is(true));
    BatchJobInstance retrieved = it.next();
    checkImmutable(retrieved);
    assertThat(retrieved.getId(), is(jobInstance.getId()));
    // Checked while the 30000-record job is still running, so the only executing instance must be
    // the one just started.
    assertThat(retrieved.getStatus(), is(EXECUTING));

    assertThat(it.hasNext(), is(false));

    awaitJobTermination();
  }

  @Test
  public void immutableBatchJobInstance() throws Exception {
    startInstance(jobName);

    // jobInstanceStore is the raw store from the base class; each of its instances must be
    // matched, in the same order, by the manager's immutable iterator.
    Iterator<BatchJobInstance> it = jobInstanceStore.getJobInstances(jobName);
    assertThat(it.hasNext(), is(true));

    Iterator<BatchJobInstance> immutableIterator = batchManager.getJobInstances(jobName);
    assertThat(immutableIterator.hasNext(), is(true));

    while (it.hasNext()) {
      assertThat(immutableIterator.hasNext(), is(true));
      BatchJobInstance jobInstance = it.next();
      BatchJobInstance immutable = immutableIterator.next();

      checkImmutable(immutable);

      assertThat(immutable.getId(), is(jobInstance.getId()));
      assertThat(immutable.getOwnerJobName(), is(jobInstance.getOwnerJobName()));
      assertThat(immutable.getRecordCount(), is(jobInstance.getRecordCount()));
      assertThat(immutable.getStatus(), is(jobInstance.getStatus()));
      checkImmutable(immutable.getResult());

      // Also checks that each immutable instance survives a round trip through the persistent
      // store.
      assertSerializable(immutable);
    }

    awaitJobTermination();
  }

  @Test
  public void immutableBatchStepExceptionSummary() throws Exception {
    // The failing job is awaited first so its per-step result exists before "failingStep" is read.
    startInstance(failingJobName);

    awaitJobTermination();

    Iterator<BatchJobInstance> immutableIterator = batchManager.getJobInstances(failingJobName);
    assertThat(immutableIterator.hasNext(), is(true));

    while (immutableIterator.hasNext()) {
      assertThat(immutableIterator.hasNext(), is(true));
      BatchJobInstance immutable = immutableIterator.next();
      BatchStepResult result = immutable.getResult().getResultForStep("failingStep");

      checkImmutable(result);
      assertSerializable(result);
    }
  }

  /**
   * Checks are by fully qualified class name, so renaming or moving these classes breaks these
   * tests.
   */
  private void checkImmutable(BatchJob job) {
    assertThat(job.getClass().getName(), equalTo("com.garletia.mule.runtime.module.batch.internal.ImmutableBatchJob"));
  }

  private void checkImmutable(BatchJobInstance jobInstance) {
    assertThat(jobInstance.getClass().getName(),
               equalTo("com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance"));
  }

  private void checkImmutable(BatchJobResult result) {
    assertThat(result.getClass().getName(), equalTo("com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult"));
  }

  /**
   * Checks the step result and both of its nested summaries.
   */
  private void checkImmutable(BatchStepResult result) {
    assertThat(result.getClass().getName(), equalTo("com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepResult"));
    assertThat(result.getExceptionSummary().getClass().getName(),
               equalTo("com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepExceptionSummary"));
    assertThat(result.getErrorSummary().getClass().getName(),
               equalTo("com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepErrorSummary"));
  }

  private void assertSerializable(Serializable value) throws Exception {
    // The key is derived from the object's identity hash code.
    String key = String.valueOf(System.identityHashCode(value));
    os.store(key, value);

    // Only a value that can be written to and read back from the persistent store comes back as an
    // instance of the same class.
    assertThat(os.retrieve(key), instanceOf(value.getClass()));
  }

  /**
   * The parameter shadows the static jobName field, so the same method starts either job.
   */
  private BatchJobInstanceAdapter startInstance(String jobName) throws Exception {
    List<String> testPayload = createRandomPayload(TEST_PAYLOAD_SIZE);
    return doTest(jobName, testPayload);
  }
}
