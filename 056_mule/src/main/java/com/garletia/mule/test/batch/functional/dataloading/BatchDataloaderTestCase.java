/*
 * Runs a large batch job end to end and checks that its outcome, its progress notifications and a
 * captured summary all agree. The test feeds the dataloaderBatch flow a streaming iterator of
 * 100000 copies of one CSV resource, waits for the job to end, and expects it to finish
 * unsuccessful because the injected LoadDataCounter throws on some records. The static
 * storeSummary method builds a Summary from a job result and keeps it in the static summary field,
 * which doSetUp clears before each test and the assertion helpers read afterwards.
 */
package com.garletia.mule.test.batch.functional.dataloading;

import static java.util.Collections.emptyList;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.test.batch.AbstractBatchTestCase;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.mule.runtime.core.api.streaming.iterator.ConsumerStreamingIterator;
import org.mule.runtime.core.api.streaming.iterator.ListConsumer;
import org.mule.runtime.core.api.streaming.iterator.Producer;

public class BatchDataloaderTestCase extends AbstractBatchTestCase {


    private static final String ADDRESSES_FILE = "/functional/dataloading/addresses.csv";
    public static final String ERROR_MESSAGE = "Random failure";
    /**
     * Shared by the static storeSummary and the instance assertions; it stays null until
     * storeSummary runs, so reading it before then fails with a NullPointerException.
     */
    public static Summary summary;

    @Inject
    private LoadDataCounter loadDataTransformer;

    @Override
    protected void doSetUp() throws Exception {
        super.doSetUp();
        summary = null;
    }

    @Override
    protected String getConfigFile() {
        return "functional/dataloading/batch-dataloader.xml";
    }

    @Test
    public void dataloader() throws Exception {

        int count = 100000;
        BatchJobInstance jobInstance = (BatchJobInstance) flowRunner("dataloaderBatch")
                .withPayload(getCsvIterator(count))
                .withVariable("originalFilename", "addresses.csv")
                .withVariable("collection", "addresses")
                .run()
                .getMessage().getPayload().getValue();

        // Waits up to four times the base timeout, which stays inside this test's own limit of
        // five times the base set by getTestTimeoutSecs.
        awaitJobTermination(super.getTestTimeoutSecs() * 4);
        // Failure is expected, since the counter makes some records fail.
        assertThat(wasJobSuccessful(), is(false));

        jobInstance = getUpdatedInstance(jobInstance);

        assertNotifications(jobInstance, count);
        assertSummary(jobInstance);
        assertJobResult(jobInstance.getResult());

        assertThat(jobInstance.getResult().getElapsedTimeInMillis() > 0, is(true));
        System.out.printf("Elapsed time: %d seconds%n", jobInstance.getResult().getElapsedTimeInMillis() / 1000);
    }

    private void assertJobResult(BatchJobResult result) {
        assertEquals(summary.getRecordsSuccessful(), result.getSuccessfulRecords());
        assertEquals(summary.getRecordsFailed(), result.getFailedRecords());

        BatchStepErrorSummary stepErrorSummary = result.getResultForStep("loadDataStep").getErrorSummary();
        assertNotNull(stepErrorSummary);
        // Exactly one error type may be recorded for the step, and its count must match all failed
        // records.
        assertEquals(1L, stepErrorSummary.getErrorsCount().size());
        assertEquals((Long) summary.getRecordsFailed(), stepErrorSummary.getErrorsCount().values().iterator().next());

    }

    private void assertNotifications(BatchJobInstance jobInstance, int count) {
        BatchJobAdapter job = getJob(jobInstance);

        // Integer division sets the floor: with 100000 records and, say, a block size of 100, at
        // least 1000 load-phase progress notifications are needed.
        assertTrue(listener.getLoadPhaseProgress() >= (count / job.getBlockSize()));
    }

    private void assertSummary(BatchJobInstance jobInstance) throws Exception {
        assertEquals(summary.getRecordsFailed() + summary.getRecordsSuccessful(), summary.getRecordCount());
        // Each failure or success the processor counted must account for exactly 100 records in
        // the summary; for example, 50 counted failures require 5000 failed records.
        assertEquals(loadDataTransformer.getFailedCount() * 100, summary.getRecordsFailed());
        assertEquals(loadDataTransformer.getSuccessfulCount() * 100, summary.getRecordsSuccessful());
        assertEquals("addresses", summary.getCollectionName());
        assertEquals("addresses.csv", summary.getDataSourceName());

        BatchJobResult result = jobInstance.getResult();
        assertEquals(result.getTotalRecords(), summary.getRecordCount());
        assertEquals(result.getFailedRecords(), summary.getRecordsFailed());
        assertEquals(result.getSuccessfulRecords(), summary.getRecordsSuccessful());
    }

    private Iterator<String> getCsvIterator(final int linesCount) throws Exception {
        // The whole resource text becomes one item, repeated for every record.
        final String line = getCsvPrototypeLine(ADDRESSES_FILE);
        Producer<List<String>> producer = new Producer<List<String>>() {

            private int lines = 0;

            @Override
            public List<String> produce() {
                // Once every line has been handed out, each further call returns an empty page.
                if (lines >= linesCount) {
                    return emptyList();
                } else {
                    // The first call fills a single page with all remaining lines, so for 100000
                    // lines one page of 100000 items is returned and the next call yields an empty
                    // list.
                    List<String> page = new ArrayList<>(linesCount - lines);

                    while (lines < linesCount) {
                        page.add(line);
                        lines++;
                    }

                    return page;
                }
            }

            @Override
            public int getSize() {
                // Reports the total line count, not what is left.
                return linesCount;
            }

            @Override
            public void close() throws IOException {
            }
        };

        return new ConsumerStreamingIterator(new ListConsumer(producer));
    }

    private String getCsvPrototypeLine(String filename) throws IOException {
        InputStream in = this.getClass().getResourceAsStream(filename);
        if (in == null) {
            throw new RuntimeException("Could not load file " + filename);
        }

        try {
            // Reads the full resource with the platform default charset; the finally block closes
            // the stream even if reading throws.
            return IOUtils.toString(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public int getTestTimeoutSecs() {
        return super.getTestTimeoutSecs() * 5;
    }

    /**
     * Copies the result's three record counts plus the given names and id into a new Summary, sets
     * duplicates to zero and elapsed time to null, publishes it in the static field, and returns
     * the result unchanged.
     */
    public static BatchJobResult storeSummary(BatchJobResult result, String originalFileName, String collection, String dataloadJobId) {

        Summary summary = new Summary();
        summary.setDataSourceName(originalFileName);
        summary.setCollectionName(collection);
        summary.setBatchId(dataloadJobId);
        summary.setRecordCount(result.getTotalRecords());
        summary.setRecordsFailed(result.getFailedRecords());
        summary.setRecordsSuccessful(result.getSuccessfulRecords());
        summary.setDuplicateRecords(0L);
        summary.setElapsedTime(null);
        BatchDataloaderTestCase.summary = summary;

        return result;
    }

}
