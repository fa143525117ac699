/*
 * Runs batch jobs that are defined inside sub flows of batch-in-sub-flow-config.xml and checks
 * that each one completes successfully. The static Captor processor appends every payload it
 * receives to a shared list, which doSetUp recreates before each test. assertBatchWithTestPayload
 * waits for termination and compares the list's size with the input. It then checks the captured
 * values with assertUpperCasePipes and confirms the job instance's final status.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

/**
 * Example of a sub flow definition that contains a batch job.
 */
public class BatchInSubFlowTestCase extends AbstractBatchTestCase
{

    /**
     * Static because Captor holds no reference to the test instance, and synchronized because
     * appends may arrive from more than one thread.
     */
    private static List<Object> payloads;

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // Recreated before each test so that payloads captured in an earlier test never count
        // toward the size check.
        payloads = Collections.synchronizedList(new ArrayList<>());
    }

    public static class Captor extends AbstractComponent implements Processor
    {

        @Override
        public CoreEvent process(CoreEvent event) throws MuleException
        {
            payloads.add(event.getMessage().getPayload().getValue());
            return event;
        }
    }

    @Override
    protected String getConfigFile()
    {
        return "batch-in-sub-flow-config.xml";
    }

    @Test
    public void batchDefinedInSubFlow() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("subFlowBatch", testPayload);
        assertBatchWithTestPayload(jobInstance, testPayload);
    }

    @Test
    public void subFlowBatchWithHistory() throws Exception
    {
        List<String> testPayload = createTestPayload();
        BatchJobInstance jobInstance = doTest("history", testPayload);
        assertBatchWithTestPayload(jobInstance, testPayload);
    }

    /**
     * Shared by both tests; jobInstance is the instance that doTest returned when the job was
     * launched.
     */
    private void assertBatchWithTestPayload(BatchJobInstance jobInstance, List<String> testPayload) throws Exception
    {
        awaitJobTermination();
        Assert.assertTrue(wasJobSuccessful());
        Assert.assertEquals(payloads.size(), testPayload.size());
        assertUpperCasePipes(payloads);
        // The status is read from a re-fetched instance rather than from the one obtained at
        // launch, so SUCCESSFUL reflects the job after termination.
        jobInstance = getUpdatedInstance(jobInstance);
        Assert.assertEquals(BatchJobInstanceStatus.SUCCESSFUL, jobInstance.getStatus());
    }
}
