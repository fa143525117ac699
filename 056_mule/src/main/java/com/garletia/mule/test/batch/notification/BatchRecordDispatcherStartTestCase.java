/*
 * Checks that the batch dispatcher scheduler appears only once the Mule context starts. The
 * context is left stopped during setup, so the test first asserts that no matching scheduler
 * exists, then starts the context and polls until one does.
 */
package com.garletia.mule.test.batch.notification;

import com.garletia.mule.test.batch.AbstractBatchTestCase;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.mule.tck.probe.PollingProber;

public class BatchRecordDispatcherStartTestCase extends AbstractBatchTestCase {

    private static final String BATCH_DISPATCHER_THREAD_NAME = "Batch Dispatcher";

    @Override
    protected String getConfigFile() {
        return "simple-batch-config.xml";
    }

    @Override
    protected void doSetUp() throws Exception {
        muleContext.getInjector().inject(this);
        super.doSetUp();
    }

    @Override
    protected boolean isStartContext() {
        return false;
    }

    @Test
    public void dispatcherThreadStartedAfterMuleContext() throws Exception {
        Assert.assertThat(isDispatcherThreadStarted(), CoreMatchers.is(false));

        muleContext.start();
        new PollingProber(1000, 100);
        PollingProber.probe(this::isDispatcherThreadStarted);
    }

    private boolean isDispatcherThreadStarted() {
        // A scheduler counts only if its name contains both the dispatcher label and this test
        // class's simple name, so schedulers whose names lack this class name never match.
        return muleContext.getSchedulerService().getSchedulers().stream().filter(
                                                                                 s -> s.getName().contains(BATCH_DISPATCHER_THREAD_NAME)
                                                                                         && s.getName().contains(this.getClass().getSimpleName()))
                .findAny().isPresent();
    }
}
