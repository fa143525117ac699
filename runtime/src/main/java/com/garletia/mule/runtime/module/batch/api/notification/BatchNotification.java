/*
 * Describes a batch job lifecycle event as a Mule custom notification. A static counter gives each
 * action constant its own code above a fixed base, and a static block registers a readable
 * description for each code. Each constructor stores an immutable view of the job instance and
 * reads the correlation id from the batch event when the instance is an adapter. The step, record
 * and exception are optional and stay null when the chosen constructor doesn't take them.
 */
package com.garletia.mule.runtime.module.batch.api.notification;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance;

import org.mule.runtime.api.notification.CustomNotification;

public final class BatchNotification extends CustomNotification {

    private static final long serialVersionUID = -2286923542170141883L;

    /**
     * Every action code is this base plus a running index, which keeps the batch codes together in
     * one numeric range.
     */
    private static final int BATCH_ACTION_BASE = 300000;
    /**
     * This counter is used only while the class is being initialized. Field initializers run in
     * source order, so LOAD_PHASE_BEGIN is 300001, LOAD_PHASE_PROGRESS is 300002, and so on up to
     * PROGRESS_UPDATE at 300020. Putting a new constant in the middle shifts the code of every
     * constant after it.
     */
    private static int ACTION_INDEX = 0;

    public static final int LOAD_PHASE_BEGIN = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int LOAD_PHASE_PROGRESS = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int LOAD_PHASE_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int LOAD_PHASE_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_PROCESS_RECORDS_BEGIN = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_PROCESS_RECORDS_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_SUCCESSFUL = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_STOPPED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int JOB_CANCELLED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int ON_COMPLETE_BEGIN = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int ON_COMPLETE_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int ON_COMPLETE_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_RECORD_START = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_RECORD_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_RECORD_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_AGGREGATOR_START = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_AGGREGATOR_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_AGGREGATOR_FAILED = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int STEP_JOB_END = ++ACTION_INDEX + BATCH_ACTION_BASE;
    public static final int PROGRESS_UPDATE = ++ACTION_INDEX + BATCH_ACTION_BASE;

    static {
        // This block comes after the constants in the source, so each code it registers already
        // has its final value. The descriptions registered here are what getActionName resolves in
        // toString.
        registerAction("Batch Job Instance started loading phase", LOAD_PHASE_BEGIN);
        registerAction("Batch Job Instance loading phase in proegress", LOAD_PHASE_PROGRESS);
        registerAction("Batch Job Instance finished loading phase", LOAD_PHASE_END);
        registerAction("Batch Job Instance failed to complete the loading phase", LOAD_PHASE_FAILED);
        registerAction("Batch Job Instance started processing records", JOB_PROCESS_RECORDS_BEGIN);
        registerAction("Batch Job Instance failed to process records", JOB_PROCESS_RECORDS_FAILED);
        registerAction("Batch Job Instance finished successfully", JOB_SUCCESSFUL);
        registerAction("Batch Job Instance has been stopped", JOB_STOPPED);
        registerAction("Batch Job Instance has been cancelled", JOB_CANCELLED);
        registerAction("Batch Job Instance started the on-complete phase", ON_COMPLETE_BEGIN);
        registerAction("Batch Job Instance finished the on-complete phase", ON_COMPLETE_END);
        registerAction("Batch Job Instance failed in the on-complete phase", ON_COMPLETE_FAILED);
        registerAction("Batch Step started processing a record for Batch Job Instance", STEP_RECORD_START);
        registerAction("Batch Step finished processing a record for Batch Job Instance", STEP_RECORD_END);
        registerAction("Batch Step failed to process a record for Batch Job Instance", STEP_RECORD_FAILED);
        registerAction("Batch Step started processing its aggregator block", STEP_AGGREGATOR_START);
        registerAction("Batch Step finished processing its aggregator block", STEP_AGGREGATOR_END);
        registerAction("Batch Step failed to process its aggregator block", STEP_AGGREGATOR_FAILED);
        registerAction("Batch Step finished processing all records for Batch Job Instance", STEP_JOB_END);
        registerAction("Batch Job Instance reports progress", PROGRESS_UPDATE);
    }

    /**
     * This always holds an ImmutableBatchJobInstance, because every constructor passes its
     * argument through safe().
     */
    private final BatchJobInstance jobInstance;
    private final BatchStep step;
    private final Exception exception;
    private final Record record;
    /**
     * Taken once at construction, this is null unless the job instance given was a
     * BatchJobInstanceAdapter.
     */
    private final String correlationId;

    public BatchNotification(BatchJobInstance jobInstance, int action) {
        // Passes null as the notification message, since all of the event data lives in the fields
        // of this class.
        super(null, action);
        this.jobInstance = safe(jobInstance);
        // Reads from the original argument and not from the stored copy, so that the adapter's
        // batch event is what gets checked.
        this.correlationId = getCorrelationId(jobInstance);
        this.step = null;
        this.exception = null;
        this.record = null;
    }

    /**
     * Used for job-level failures, where there is an exception but no step or record.
     */
    public BatchNotification(BatchJobInstance jobInstance, Exception exception, int action) {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.correlationId = getCorrelationId(jobInstance);
        this.exception = exception;
        this.step = null;
        this.record = null;
    }

    /**
     * Used for step-level events that don't concern a single record.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, int action) {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.correlationId = getCorrelationId(jobInstance);
        this.step = step;
        this.exception = null;
        this.record = null;
    }

    /**
     * Used for per-record step events that succeeded; the exception stays null.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, Record record, int action) {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.correlationId = getCorrelationId(jobInstance);
        this.record = record;
        this.step = step;
        this.exception = null;
    }

    /**
     * Used for failures of a step as a whole, such as its aggregator block, where there is no
     * single record.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, Exception e, int action) {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.correlationId = getCorrelationId(jobInstance);
        this.exception = e;
        this.step = step;
        this.record = null;
    }

    /**
     * This is the only constructor that sets all optional fields, and it is used when one record
     * fails inside a step.
     */
    public BatchNotification(BatchJobInstance jobInstance, BatchStep step, Record record, Exception e, int action) {
        super(null, action);
        this.jobInstance = safe(jobInstance);
        this.correlationId = getCorrelationId(jobInstance);
        this.record = record;
        this.exception = e;
        this.step = step;
    }

    private BatchJobInstance safe(BatchJobInstance jobInstance) {
        // An instance that is already immutable is kept as it is, which avoids wrapping a wrapper.
        return jobInstance instanceof ImmutableBatchJobInstance ? jobInstance : new ImmutableBatchJobInstance(jobInstance);
    }

    public BatchJobInstance getJobInstance() {
        return jobInstance;
    }

    public BatchStep getStep() {
        return step;
    }

    public Exception getException() {
        return exception;
    }

    public Record getRecord() {
        return record;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    private String getCorrelationId(BatchJobInstance jobInstance) {
        // The instanceof check is false for null, so a null job instance also gives a null
        // correlation id.
        if (jobInstance instanceof BatchJobInstanceAdapter) {
            return ((BatchJobInstanceAdapter) jobInstance).getBatchEvent().getCorrelationId();
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // The action number is turned into the description registered in the static block, and the
        // job name and id come from the stored immutable job instance.
        return String.format("EVENT: %s {action = %s, BathJob = %s, Instance Id = %s}", getEventName(), getActionName(action),
                jobInstance.getOwnerJobName(), jobInstance.getId());
    }

    @Override
    public String getEventName() {
        return "BatchNotification";
    }
}
