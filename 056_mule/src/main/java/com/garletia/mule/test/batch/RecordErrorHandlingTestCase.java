/*
 * JUnit tests for the batch module's record-level error handling, run against the jobs in
 * record-error-handling-config.xml. Each test starts a named job with a payload through doTest,
 * waits with awaitJobTermination, and only then checks the job outcome, the recorded result
 * records, the failed records kept by jobInstanceStore, and the phase and step counters on
 * listener. The nested processors are job components: a result recorder that counts its calls, a
 * processor that returns a fixed bulk operation result, and one that always throws. The only state
 * the tests share directly is the static timesInvoked counter, which doSetUp resets before each
 * test.
 */
package com.garletia.mule.test.batch;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mule.runtime.api.metadata.TypedValue.unwrap;

import com.garletia.mule.runtime.module.batch.BatchStepAggregator;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;

import io.qameta.allure.Issue;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.expression.ExpressionRuntimeException;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.tck.processor.FlowAssert;

public class RecordErrorHandlingTestCase extends AbstractBatchTestCase
{

    /**
     * Used only by cleanupOnLoadFailure, to confirm that a job is still registered after its load
     * phase fails.
     */
    @Inject
    private BatchManager batchManager;

    /**
     * Counts calls to InvocationCounterBatchResultRecorder.process. It is static so that every
     * recorder instance, wherever it is created, updates the same value the tests read.
     */
    private static int timesInvoked;


    @Override
    protected void doSetUp() throws Exception
    {
        // The base setup runs first, then the counter is cleared. Static state lives across tests
        // in the same JVM, so without this reset the timesInvoked assertions would see counts left
        // over from earlier tests.
        super.doSetUp();
        timesInvoked = 0;
    }

    @Override
    protected String getConfigFile()
    {
        // Every job name passed to doTest below has to be defined in this configuration file.
        return "record-error-handling-config.xml";
    }

    /**
     * Runs a job that has no partial error tolerance and expects it to fail without the counting
     * recorder ever running.
     */
    @Test
    public void noPartialErrorHandling() throws Exception
    {
        String jobName = "noPartialErrorHandling";
        List<String> testPayload = createTestPayload();
        final BatchJobInstanceAdapter jobInstance = doTest(jobName, testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        // Zero calls means no record reached InvocationCounterBatchResultRecorder.
        assertThat(timesInvoked, equalTo(0));
        // Every record that the store kept as failed must carry at least one error. If the
        // iterator is empty, this loop checks nothing.
        Iterator<Record> it = jobInstanceStore.getFailedRecords(jobInstance);
        while (it.hasNext())
        {
            Record record = it.next();
            assertThat(record.hasErrors(), is(true));
        }

        assertThat(listener.getJobProcessRecordBegin(), equalTo(1L));
        assertThat(listener.getJobSuccessful(), equalTo(0L));
        assertThat(listener.getJobCancelled(), equalTo(0L));
        assertThat(listener.getJobFailedProcessRecords() > 0, is(true));
        assertThat(listener.getJobStopped(), equalTo(0L));
        assertThat(listener.getLoadPhaseBegin(), equalTo(1L));
        assertThat(listener.getLoadPhaseEnd(), equalTo(1L));
        assertThat(listener.getLoadPhaseFailed(), equalTo(0L));
        assertThat(listener.getOnCompleteBegin(), equalTo(1L));
        assertThat(listener.getOnCompleteEnd(), equalTo(1L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));

        // The check uses >= rather than equality, so a run passes even when records start more
        // step executions than there are payload entries.
        assertThat(listener.getStepRecordStart() >= testPayload.size(), is(true));
        assertThat(listener.getStepRecordFail() > 0, is(true));
    }

    /**
     * Checks that the job fails while still handing every record to the result list, each one
     * flagged by assertErrors as failed in failureStep.
     */
    @Test
    public void partialErrorHandling() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("partialErrorHandling", testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(resultRecords.size(), equalTo(testPayload.size()));
        assertErrors(resultRecords, true);
    }

    /**
     * With n payload records, each record starts two steps (2n starts), fails once (n failures)
     * and ends once (n ends), and both steps finish at job level. For example, 3 records give 6
     * starts, 3 failures and 3 ends.
     */
    @Test
    public void partialErrorHandlingWithSeveralSteps() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("partialErrorHandlingWithSeveralSteps", testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(resultRecords.size(), equalTo(testPayload.size()));
        assertErrors(resultRecords, true);
        assertRecordsUpperCasePipes(resultRecords);

        assertThat(listener.getStepRecordStart(), equalTo((long) (testPayload.size() * 2)));
        assertThat(listener.getStepRecordFail(), equalTo((long) testPayload.size()));
        assertThat(listener.getStepRecordEnd(), equalTo((long) testPayload.size()));
        assertThat(listener.getStepJobEnd(), equalTo(2L));

        assertThat(listener.getOnCompleteBegin(), equalTo(1L));
        assertThat(listener.getOnCompleteEnd(), equalTo(1L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));
    }

    /**
     * The step counters follow the same 2n, n, n pattern as partialErrorHandlingWithSeveralSteps.
     * The payload check shows that every record keeps the value "first step", so no later step
     * changed it.
     */
    @Test
    public void partialErrorHandlingWithSkipSteps() throws Exception
    {
        List<String> testPayload = createTestPayload();
        doTest("partialErrorHandlingWithSkipSteps", testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(resultRecords.size(), equalTo(testPayload.size()));
        assertErrors(resultRecords, true);

        for (Iterator<Record> iterator = resultRecords.iterator(); iterator.hasNext();)
        {
            Record record = iterator.next();
            assertThat((String) unwrap(record.getPayload()), equalTo("first step"));
        }

        assertThat(listener.getStepRecordStart(), equalTo((long) (testPayload.size() * 2)));
        assertThat(listener.getStepRecordFail(), equalTo((long) testPayload.size()));
        assertThat(listener.getStepRecordEnd(), equalTo((long) testPayload.size()));
        assertThat(listener.getStepJobEnd(), equalTo(2L));

        assertThat(listener.getOnCompleteBegin(), equalTo(1L));
        assertThat(listener.getOnCompleteEnd(), equalTo(1L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));
    }

    /**
     * Sends 100 records that all carry "fail" to the job that tolerates two failures. The job has
     * to end in the failed-process-records state with its on-complete phase run once, and the
     * counting recorder must never be called.
     */
    @Test
    public void onlyTwoFailuresAllowed() throws Exception
    {
        List<String> testPayload = new ArrayList<>();
        for (int i = 0; i < 100; i++)
        {
            testPayload.add("fail");
        }

        doTest("justTwoFailuresAllowed", testPayload);

        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(timesInvoked, equalTo(0));

        assertThat(listener.getJobProcessRecordBegin(), equalTo(1L));
        assertThat(listener.getJobSuccessful(), equalTo(0L));
        assertThat(listener.getJobCancelled(), equalTo(0L));
        assertThat(listener.getJobFailedProcessRecords() > 0, is(true));
        assertThat(listener.getJobStopped(), equalTo(0L));
        assertThat(listener.getLoadPhaseBegin(), equalTo(1L));
        assertThat(listener.getLoadPhaseEnd(), equalTo(1L));
        assertThat(listener.getLoadPhaseFailed(), equalTo(0L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));
        assertThat(listener.getOnCompleteBegin(), equalTo(1L));
        assertThat(listener.getOnCompleteEnd(), equalTo(1L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));
    }

    /**
     * Two "fail" records followed by 50 "ok" records gives 52 records. Even at exactly the
     * tolerated count the job is reported unsuccessful, the failed-process-records event fires
     * exactly once, and both steps still reach their job-level end.
     */
    @Test
    public void exactlyTwoFailures() throws Exception
    {
        List<String> testPayload = new ArrayList<>();
        testPayload.add("fail");
        testPayload.add("fail");
        for (int i = 0; i < 50; i++)
        {
            testPayload.add("ok");
        }

        doTest("justTwoFailuresAllowed", testPayload);

        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(listener.getJobProcessRecordBegin(), equalTo(1L));
        assertThat(listener.getJobSuccessful(), equalTo(0L));
        assertThat(listener.getJobCancelled(), equalTo(0L));
        assertThat(listener.getJobFailedProcessRecords(), equalTo(1L));
        assertThat(listener.getJobStopped(), equalTo(0L));
        assertThat(listener.getLoadPhaseBegin(), equalTo(1L));
        assertThat(listener.getLoadPhaseEnd(), equalTo(1L));
        assertThat(listener.getLoadPhaseFailed(), equalTo(0L));
        assertThat(listener.getStepJobEnd(), equalTo(2L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));

    }

    /**
     * One "fail" record plus 100 "ok" records gives 101 records, and the outcome is the same as
     * with two failures: the job is unsuccessful, one failed-process-records event fires, and
     * there are two step job ends.
     */
    @Test
    public void onlyOneFailure() throws Exception
    {
        List<String> testPayload = new ArrayList<>();
        testPayload.add("fail");
        for (int i = 0; i < 100; i++)
        {
            testPayload.add("ok");
        }

        doTest("justTwoFailuresAllowed", testPayload);

        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(listener.getJobProcessRecordBegin(), equalTo(1L));
        assertThat(listener.getJobSuccessful(), equalTo(0L));
        assertThat(listener.getJobCancelled(), equalTo(0L));
        assertThat(listener.getJobFailedProcessRecords(), equalTo(1L));
        assertThat(listener.getJobStopped(), equalTo(0L));
        assertThat(listener.getLoadPhaseBegin(), equalTo(1L));
        assertThat(listener.getLoadPhaseEnd(), equalTo(1L));
        assertThat(listener.getLoadPhaseFailed(), equalTo(0L));
        assertThat(listener.getStepJobEnd(), equalTo(2L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));
    }

    /**
     * A string where the job expects a list makes the load phase fail. doTest must throw with an
     * ExpressionRuntimeException as its cause, and fail() guards against a run that does not
     * throw.
     */
    @Test
    public void cleanupOnLoadFailure() throws Exception
    {
        String jobName = "noPartialErrorHandling";
        try
        {
            doTest(jobName, "i'm not a list");
            fail("Load phase should have failed");
        }
        catch (Exception e)
        {
            // expected
            assertThat(e.getCause(), instanceOf(ExpressionRuntimeException.class));

            // iterator().next() throws if the manager holds no jobs, so this line already requires
            // at least one registered job.
            BatchJob job = batchManager.getBatchJobs().iterator().next();
            assertThat(job, is(notNullValue()));

            // Only the load phase begin and load phase failed events may fire. Every processing,
            // step and completion counter must stay at zero.
            assertThat(listener.getJobProcessRecordBegin(), equalTo(0l));
            assertThat(listener.getJobSuccessful(), equalTo(0l));
            assertThat(listener.getJobCancelled(), equalTo(0l));
            assertThat(listener.getJobFailedProcessRecords(), equalTo(0l));
            assertThat(listener.getJobStopped(), equalTo(0l));
            assertThat(listener.getLoadPhaseBegin(), equalTo(1l));
            assertThat(listener.getLoadPhaseEnd(), equalTo(0l));
            assertThat(listener.getLoadPhaseFailed(), equalTo(1l));
            assertThat(listener.getStepJobEnd(), equalTo(0l));
            assertThat(listener.getOnCompleteFailed(), equalTo(0l));
        }
    }

    /**
     * Uses a payload that the two-failure job processes with no errors, then checks that the store
     * kept no failed records for that instance.
     */
    @Test
    public void noRecordsStoredIfEverythingSuccessful() throws Exception
    {
        String jobName = "justTwoFailuresAllowed";
        List<String> testPayload = createTestPayload();

        final BatchJobInstanceAdapter jobInstance = doTest(jobName, testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(true));

        // wait a while before checking that no failed records were stored
        Thread.sleep(1000);
        Iterator<Record> it = jobInstanceStore.getFailedRecords(jobInstance);
        assertThat(it.hasNext(), is(false));
    }

    /**
     * Asserts only that the job is reported successful after termination.
     */
    @Test
    public void queuesEmptyIfSuccessful() throws Exception
    {
        String jobName = "justTwoFailuresAllowed";
        List<String> testPayload = createTestPayload();

        doTest(jobName, testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(true));
    }

    /**
     * Two failures plus 10 "ok" records gives 12. This test asserts only that the job is reported
     * unsuccessful.
     */
    @Test
    public void queuesEmptyIfFailed() throws Exception
    {
        String jobName = "justTwoFailuresAllowed";
        List<String> testPayload = new ArrayList<>();
        testPayload.add("fail");
        testPayload.add("fail");
        for (int i = 0; i < 10; i++)
        {
            testPayload.add("ok");
        }

        doTest(jobName, testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));
    }

    /**
     * 100 records in aggregator blocks of 10 form 10 blocks, and every block fails: 10 starts, 10
     * failures, no ends. Each result record carries exactly one failed step, the one for
     * "aggregatorStep".
     */
    @Test
    public void partialErrorHandlingInAggregator() throws Exception
    {
        int payloadSize = 100;
        doTest("partialErrorHandlingInAggregator", createRandomPayload(payloadSize));
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(isEmpty(resultRecords), is(false));
        assertRecordsUpperCasePipes(resultRecords);

        for (Record record : resultRecords)
        {
            assertThat(record.getErrorForStep("aggregatorStep"), is(notNullValue()));
            assertThat((long) record.getFailedStepsCount(), equalTo(1L));
        }

        int aggregatorBatches = 10;
        assertThat(listener.getStepAggregatorStart(), equalTo(10L));
        assertThat(listener.getStepAggregatorFail(), equalTo(10L));
        assertThat(listener.getStepAggregatorEnd(), equalTo(0L));
    }

    /**
     * Same expectations as partialErrorHandlingInAggregator with the aggregator as the job's last
     * step, except that the pipe upper-casing of the records is not checked.
     */
    @Test
    public void partialErrorHandlingInAggregatorAsLastStep() throws Exception
    {
        int payloadSize = 100;
        doTest("partialErrorHandlingInAggregatorAsLastStep", createRandomPayload(payloadSize));
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(isEmpty(resultRecords), is(false));

        for (Record record : resultRecords)
        {
            assertThat(record.getErrorForStep("aggregatorStep"), is(notNullValue()));
            assertThat((long) record.getFailedStepsCount(), equalTo(1L));
        }

        int aggregatorBatches = 10;
        assertThat(listener.getStepAggregatorStart(), equalTo(10L));
        assertThat(listener.getStepAggregatorFail(), equalTo(10L));
        assertThat(listener.getStepAggregatorEnd(), equalTo(0L));

    }

    /**
     * A "fail" record at index 0 plus 99 random records gives 100 records. The one failure marks
     * its whole block of 10 as failed in aggregatorStep, so exactly 10 records carry that error.
     */
    @Test
    public void exactlyTenFailuresInAggregator() throws Exception
    {
        List<String> testPayload = createRandomPayload(99);
        testPayload.add(0, "fail");

        doTest("onlyTenFailuresInAggregator", testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(isEmpty(resultRecords), is(false));
        assertRecordsUpperCasePipes(resultRecords);

        int failedCount = 0;
        for (Record record : resultRecords)
        {
            if (record.getErrorForStep("aggregatorStep") != null)
            {
                assertThat((long) record.getFailedStepsCount(), equalTo(1L));
                failedCount++;
            }

        }
        int aggregatorSize = 10;
        // Integer division gives 100 / 10 = 10 blocks. Of those, 9 must end normally and 1 must
        // fail. A payload size that is not a multiple of 10 would truncate this count.
        int aggregatorBatches = testPayload.size() / aggregatorSize;
        assertThat((long) failedCount, equalTo((long) aggregatorSize));
        assertThat(listener.getStepAggregatorStart(), equalTo((long) aggregatorBatches));
        assertThat(listener.getStepAggregatorEnd(), equalTo((long) aggregatorBatches - 1));
        assertThat(listener.getStepAggregatorFail(), equalTo(1L));
    }

    @Test
    public void reportErrorsInAggregator() throws Exception
    {
        StepErrorReporter reporter = mock(StepErrorReporter.class);
        // get() throws if the engine has no job with this name. The cast requires every step to be
        // a BatchStepAdapter.
        BatchJobAdapter job = (BatchJobAdapter) batchEngine.getJob("onlyTenFailuresInAggregator").get();

        for (BatchStep step : job.getSteps())
        {
            // Steps without an aggregator return null and are skipped, so only aggregator steps
            // get the mock reporter.
            BatchStepAggregator aggregator = ((BatchStepAdapter) step).getBatchStepAggregator();
            if (aggregator != null)
            {
                aggregator.setErrorReporter(reporter);
            }
        }

        // Reruns the whole ten-failure scenario with the mock installed. The reporter has to be in
        // place before the job starts.
        exactlyTenFailuresInAggregator();

        // Mockito's default verify mode requires exactly one report call, which matches the single
        // failed block.
        verify(reporter).report(any(BatchJobInstanceAdapter.class), any(BatchError.class));
    }

    /**
     * Here 100 random records plus a leading "fail" gives 101 records, so the last block is
     * partial. Exactly 10 records must still carry the aggregatorStep error.
     */
    @Test
    public void exactlyTenFailuresInAggregatorAsLastStep() throws Exception
    {
        List<String> testPayload = createRandomPayload(100);
        testPayload.add(0, "fail");
        doTest("onlyTenFailuresInAggregatorAsLastStep", testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        assertThat(isEmpty(resultRecords), is(false));

        int failedCount = 0;
        for (Record record : resultRecords)
        {
            if (record.getErrorForStep("aggregatorStep") != null)
            {
                assertThat((long) record.getFailedStepsCount(), equalTo(1L));
                failedCount++;
            }

        }

        assertThat((long) failedCount, equalTo(10L));
    }

    @Test
    public void moreThanTenFailuresInAggregator() throws Exception
    {
        // The "fail" at index 40 is inserted after the one at index 0 has already shifted the
        // list, so the list has 102 records with failures at positions 0 and 40. The counting
        // recorder must run exactly twice.
        List<String> testPayload = createRandomPayload(100);
        testPayload.add(0, "fail");
        testPayload.add(40, "fail");
        doTest("moreThanTenFailuresInAggregator", testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));
        assertThat(timesInvoked, equalTo(2));
    }

    @Test
    public void moreThanTenFailuresInAggregatorAsLastStep() throws Exception
    {
        // Same payload layout as moreThanTenFailuresInAggregator: 102 records with failures at
        // positions 0 and 40. The aggregator is the job's last step, and two recorder calls are
        // expected.
        List<String> testPayload = createRandomPayload(100);
        testPayload.add(0, "fail");
        testPayload.add(40, "fail");
        doTest("moreThanTenFailuresInAggregatorAsLastStep", testPayload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));
        assertThat(timesInvoked, equalTo(2));
    }

    /**
     * The job succeeds, so its failure-only step has nothing to process, and the records still
     * show the pipe upper-casing.
     */
    @Test
    public void onlyFailureStepNeverRuns() throws Exception
    {
        doTest("onlyFailureStepNeverRuns", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(true));
        assertUpperCasePipes();
    }

    /**
     * Here the job fails, and the pipe upper-casing on the records still has to be present.
     */
    @Test
    public void onlyFailureStep() throws Exception
    {
        doTest("onlyFailureStep", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));
        assertUpperCasePipes();
    }

    @Test
    public void expressionGoesAfterPolicy() throws Exception
    {
        doTest("expressionGoesAfterPolicy", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));
        assertUpperCasePipes();
    }

    @Test
    public void acceptExpressionGoesAfterPolicy() throws Exception
    {
        doTest("acceptExpressionGoesAfterPolicy", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));
        assertUpperCasePipes();
    }

    /**
     * The string payload makes loading fail. The catch block then reads the first instance stored
     * under this job name and requires its status to be FAILED_LOADING.
     */
    @Test
    public void failedOnLoading() throws Exception
    {
        String jobName = "failedOnLoading";
        try
        {
            doTest("failedOnLoading", "i'm not a list");
            fail("was expecting a failure");
        }
        catch (Exception e)
        {
            BatchJobInstanceAdapter jobInstance = (BatchJobInstanceAdapter) jobInstanceStore.getJobInstances("failedOnLoading").next();
            assertThat(jobInstance.getStatus(), is(BatchJobInstanceStatus.FAILED_LOADING));
        }
    }

    /**
     * Records process without failure (zero failed-process-records events), but the on-complete
     * phase throws.
     */
    @Test
    public void failedInOnComplete() throws Exception
    {
        BatchJobInstanceAdapter jobInstance = doTest("failedInOnComplete", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        // The instance is fetched again after termination, so the status and result below reflect
        // the finished job.
        jobInstance = getUpdatedInstance(jobInstance);
        // The status must be FAILED_ON_COMPLETE and the result must hold the on-complete error.
        // The on-complete begin and failed events fire once and the on-complete end event never
        // fires.
        assertThat(jobInstance.getStatus(), is(BatchJobInstanceStatus.FAILED_ON_COMPLETE));
        assertThat(jobInstance.getResult().getOnCompletePhaseError(), notNullValue());
        assertThat(jobInstance.getResult().isFailedOnCompletePhase(), is(true));
        assertThat(listener.getJobProcessRecordBegin(), equalTo(1L));
        assertThat(listener.getJobSuccessful(), equalTo(0L));
        assertThat(listener.getJobCancelled(), equalTo(0L));
        assertThat(listener.getJobFailedProcessRecords(), equalTo(0L));
        assertThat(listener.getJobStopped(), equalTo(0L));
        assertThat(listener.getLoadPhaseBegin(), equalTo(1L));
        assertThat(listener.getLoadPhaseEnd(), equalTo(1L));
        assertThat(listener.getLoadPhaseFailed(), equalTo(0L));
        assertThat(listener.getStepJobEnd(), equalTo(1L));
        assertThat(listener.getOnCompleteBegin(), equalTo(1L));
        assertThat(listener.getOnCompleteFailed(), equalTo(1L));
        assertThat(listener.getOnCompleteEnd(), equalTo(0L));
    }

    /**
     * Step failures must still let the on-complete phase begin and end normally, and the final
     * status must be FAILED_PROCESS_RECORDS rather than an on-complete failure.
     */
    @Test
    public void failOnStepsFireOnComplete() throws Exception
    {
        BatchJobInstance jobInstance = doTest("failOnStepsFireOnComplete", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        jobInstance = getUpdatedInstance(jobInstance);

        assertThat(jobInstance.getStatus(), is(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS));
        assertThat(listener.getJobProcessRecordBegin(), equalTo(1L));
        assertThat(listener.getJobSuccessful(), equalTo(0L));
        assertThat(listener.getJobCancelled(), equalTo(0L));
        assertThat(listener.getJobFailedProcessRecords() > 0, is(true));
        assertThat(listener.getJobStopped(), equalTo(0L));
        assertThat(listener.getLoadPhaseBegin(), equalTo(1L));
        assertThat(listener.getLoadPhaseEnd(), equalTo(1L));
        assertThat(listener.getLoadPhaseFailed(), equalTo(0L));
        assertThat(listener.getOnCompleteBegin(), equalTo(1L));
        assertThat(listener.getOnCompleteEnd(), equalTo(1L));
        assertThat(listener.getOnCompleteFailed(), equalTo(0L));
    }

    /**
     * Inside a regular step, the bulk result does not fail any record: the job is SUCCESSFUL with
     * 0 failed and 3 successful records.
     */
    @Test
    @Issue("W-16105403")
    public void bulkOperationResultInStep() throws Exception
    {
        BatchJobInstance jobInstance = doTest("bulkOperationResultInStep", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(true));

        jobInstance = getUpdatedInstance(jobInstance);

        assertThat(jobInstance.getStatus(), is(BatchJobInstanceStatus.SUCCESSFUL));
        assertThat(jobInstance.getResult().getFailedRecords(), is(0l));
        assertThat(jobInstance.getResult().getSuccessfulRecords(), is(3l));
    }

    /**
     * Inside an aggregator the bulk result decides the record outcomes. The expected 1 failed and
     * 2 successful records match the one failed and two successful items that
     * BulkOperationResultProcessor builds.
     */
    @Test
    public void bulkOperationResultInAggregator() throws Exception
    {
        BatchJobInstance jobInstance = doTest("bulkOperationResultInAggregator", createTestPayload());
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        jobInstance = getUpdatedInstance(jobInstance);

        assertThat(jobInstance.getStatus(), is(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS));
        assertThat(jobInstance.getResult().getFailedRecords(), is(1l));
        assertThat(jobInstance.getResult().getSuccessfulRecords(), is(2l));
    }

    /**
     * The steps named "assertions" and "exceptionAssertions" must finish without errors on every
     * record, even though the job as a whole fails. FlowAssert.verify then checks the assertions
     * registered for the errorFunctions flow.
     */
    @Test
    public void errorFunctions() throws Exception
    {
        doTest("errorFunctions", createTestPayload());
        awaitJobTermination();

        for (Record record : resultRecords)
        {
            assertStepWithoutErrors(record, "assertions");
            assertStepWithoutErrors(record, "exceptionAssertions");
        }
        assertThat(wasJobSuccessful(), is(false));
        FlowAssert.verify("errorFunctions");
    }

    @Test
    public void aggregatortFailuresInLastStep() throws Exception
    {
        // All 20 records fail in the final aggregator step, so the total, loaded and failed counts
        // are all 20 and the successful count is 0.
        Long totalRecords = 20l;
        BatchJobInstanceAdapter jobInstance = doTest("aggregatorFailuresInLastStep", createRandomPayload(totalRecords.intValue()));
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        jobInstance = getUpdatedInstance(jobInstance);
        BatchJobResult result = jobInstance.getResult();
        assertThat(result.getTotalRecords(), is(totalRecords));
        assertThat(result.getFailedRecords(), is(totalRecords));
        assertThat(result.getSuccessfulRecords(), is(0l));
        assertThat(result.getLoadedRecords(), is(totalRecords));
    }

    @Test
    public void aggregatorWithSomeFailuresInLastStepAndNoErrorsAllowed() throws Exception
    {
        Long totalRecords = 20l;
        List<String> payload = createRandomPayload(totalRecords.intValue());
        // 20 random records plus one appended "fail" gives 21. Only that one record counts as
        // failed and the other 20 as successful.
        payload.add("fail");
        BatchJobInstanceAdapter jobInstance = doTest("aggregatorWithSomeFailuresInLastStepAndNoErrorsAllowed", payload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        jobInstance = getUpdatedInstance(jobInstance);
        BatchJobResult result = jobInstance.getResult();
        assertThat(result.getTotalRecords(), is(totalRecords + 1l));
        assertThat(result.getFailedRecords(), is(1l));
        assertThat(result.getSuccessfulRecords(), is(totalRecords));
        assertThat(result.getLoadedRecords(), is(totalRecords + 1l));
    }

    @Test
    public void manyAggregatorsWithFailuresAndNoErrorsAllowed() throws Exception
    {
        Long totalRecords = 200l;
        List<String> payload = createRandomPayload(totalRecords.intValue());

        // replace the first record of every block of ten with a failing one
        for (int i = (int) (totalRecords / 10); i > 0; i--)
        {
            int index = i * 10 - 10;
            payload.remove(index);
            payload.add(index, "fail");
        }

        BatchJobInstanceAdapter jobInstance = doTest("aggregatorWithSomeFailuresInLastStepAndNoErrorsAllowed", payload);
        awaitJobTermination();
        assertThat(wasJobSuccessful(), is(false));

        jobInstance = getUpdatedInstance(jobInstance);
        BatchJobResult result = jobInstance.getResult();
        assertThat(result.getTotalRecords(), is(totalRecords));
        assertThat(result.getLoadedRecords(), is(totalRecords));
    }

    @Test
    public void errorFunctionsWithoutErrors() throws Exception
    {
        doTest("errorFunctionsWithoutErrors", createTestPayload());
        awaitJobTermination();
        for (Record record : resultRecords)
        {
            assertStepWithoutErrors(record, "assertions");
            assertStepWithoutErrors(record, "exceptionAssertions");
        }
        assertThat(wasJobSuccessful(), is(true));
        FlowAssert.verify("errorFunctionsWithoutErrors");
    }

    /**
     * Adds to the shared static counter, then records the event in the usual way by delegating to
     * BatchResultRecorder.
     */
    public static final class InvocationCounterBatchResultRecorder extends BatchResultRecorder
    {

        @Override
        public CoreEvent process(CoreEvent event) throws MuleException
        {
            timesInvoked++;
            return super.process(event);
        }
    }

    /**
     * Each record's hasErrors() has to equal failed. Whatever failed is, each record must also
     * carry an error from "failureStep" whose type prints as APP:EXPECTED.
     */
    private void assertErrors(List<Record> records, boolean failed)
    {
        for (Record record : records)
        {
            assertThat(record.hasErrors(), is(failed));
            BatchError error = record.getErrorForStep("failureStep");

            assertThat(error, notNullValue());
            assertThat(error.getErrorType()
                .toString(), is("APP:EXPECTED"));
        }
    }

    /**
     * A null collection counts as empty.
     */
    public static boolean isEmpty(Collection coll)
    {
        return coll == null || coll.isEmpty();
    }

    /**
     * Ignores the incoming payload and replaces the message with a bulk result marked
     * unsuccessful. It holds three items: two successful ones and a third that failed with an
     * IllegalArgumentException whose message is "Bulk error".
     */
    public static final class BulkOperationResultProcessor extends AbstractComponent implements Processor
    {

        @Override
        public CoreEvent process(CoreEvent event) throws MuleException
        {
            return CoreEvent.builder(event)
                .message(Message.of(BulkOperationResult.builder()
                    .setSuccessful(false)
                    .addItem(BulkItem.builder().setSuccessful(true))
                    .addItem(BulkItem.builder().setSuccessful(true))
                    .addItem(BulkItem.builder().setSuccessful(false).setException(new IllegalArgumentException("Bulk error")))
                    .build()))
                .build();
        }
    }

    /**
     * Throws an unchecked IllegalArgumentException on every call, never a MuleException, so any
     * record that reaches this processor fails in its step.
     */
    public static final class ThrowIllegalArgumentProcessor extends AbstractComponent implements Processor
    {

        @Override
        public CoreEvent process(CoreEvent event) throws MuleException
        {
            throw new IllegalArgumentException("expected");
        }
    }
}
