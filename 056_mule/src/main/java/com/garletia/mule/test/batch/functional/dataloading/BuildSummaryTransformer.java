/*
 * Builds a Summary from a finished batch job's result and three flow variables, then stores it in
 * the static BatchDataloaderTestCase.summary field so the test can check it afterwards, returning
 * the message unchanged. The payload must be a BatchJobResult, and the originalFileName,
 * collection and dataloadJobId variables must be present, or the casts or getValue calls throw.
 */
package com.garletia.mule.test.batch.functional.dataloading;

import com.garletia.mule.runtime.module.batch.api.BatchJobResult;

import java.nio.charset.Charset;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transformer.AbstractMessageTransformer;
import org.mule.runtime.core.api.transformer.MessageTransformerException;

/**
 * Records the summary info in order to validated at the end of the test.
 */
public class BuildSummaryTransformer extends AbstractMessageTransformer
{

    public Object transformMessage(CoreEvent event, Charset enc)
            throws MessageTransformerException
    {
        Message message = event.getMessage();
        BatchJobResult result = (BatchJobResult) message.getPayload().getValue();

        Summary summary = new Summary();
        // Each variable is held as a TypedValue and unwrapped to its String value.
        summary.setDataSourceName((String) ((TypedValue) event.getVariables().get("originalFileName")).getValue());
        summary.setCollectionName((String) ((TypedValue) event.getVariables().get("collection")).getValue());
        summary.setBatchId((String) ((TypedValue) event.getVariables().get("dataloadJobId")).getValue());
        summary.setRecordCount(result.getTotalRecords());
        summary.setRecordsFailed(result.getFailedRecords());
        summary.setRecordsSuccessful(result.getSuccessfulRecords());
        // The duplicate count is always recorded as zero and the elapsed time left null; neither
        // comes from the job result.
        summary.setDuplicateRecords(0L);
        summary.setElapsedTime(null);

        // The static field is shared by every instance, so each run overwrites any earlier
        // summary.
        BatchDataloaderTestCase.summary = summary;
        return message;
    }
}
