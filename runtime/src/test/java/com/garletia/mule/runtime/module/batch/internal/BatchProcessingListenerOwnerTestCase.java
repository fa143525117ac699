/*
 * Exercises listener registration in BaseBatchProcessingListenerOwner through an empty subclass,
 * covering both global listeners and listeners tied to one job. Each test registers listeners,
 * then invokeListeners fetches getListeners(jobInstance) and calls onJobFinished on each result in
 * turn, standing in for the owner firing an event. Mocks or OrderedListener record what was
 * called. The job and the instance are stubbed with the same job name, so listeners added for job
 * are expected to be returned for jobInstance.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchProcessingListenerOwnerTestCase extends AbstractMuleTestCase
{

    private static final String JOB_NAME = "job";

    private BaseBatchProcessingListenerOwner owner;

    @Mock
    private BatchJobAdapter job;

    @Mock
    private BatchJobInstanceAdapter jobInstance;

    @Before
    public void setUp()
    {
        owner = new Owner();
        // Both stubs return the same name, which is what ties per-job registrations on job to
        // lookups for jobInstance.
        when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
        when(job.getName()).thenReturn(JOB_NAME);
    }

    @Test
    public void addGlobal() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(listener);

        invokeListeners();
        verify(listener).onJobFinished(jobInstance);
    }

    @Test
    public void addPerJob() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(job, listener);

        invokeListeners();
        verify(listener).onJobFinished(jobInstance);
    }

    @Test
    public void invokedInOrder() throws Exception
    {
        List<Integer> order = new ArrayList<>();
        owner.addBatchProcessingListener(new OrderedListener(order, 0));
        owner.addBatchProcessingListener(new OrderedListener(order, 1));
        // The test expects global listeners first and then per-job ones, each group in
        // registration order, giving 0, 1, 2, 3.
        owner.addBatchProcessingListener(job, new OrderedListener(order, 2));
        owner.addBatchProcessingListener(job, new OrderedListener(order, 3));

        invokeListeners();

        for (int i = 0; i < 4; i++)
        {
            assertEquals(new Integer(i), order.get(i));
        }
    }

    @Test
    public void removeGlobal() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(job, listener);

        // A listener registered only for job is not found by the global remove, so this returns
        // false.
        assertFalse(owner.removeBatchProcessingListener(listener));
        owner.addBatchProcessingListener(listener);

        // Global and per-job registrations are tracked separately: each remove succeeds once, and
        // a repeat returns false for both.
        assertTrue(owner.removeBatchProcessingListener(listener));
        assertTrue(owner.removeBatchProcessingListener(job, listener));

        assertFalse(owner.removeBatchProcessingListener(listener));
        assertFalse(owner.removeBatchProcessingListener(job, listener));

        invokeListeners();
        verify(listener, never()).onJobFinished(jobInstance);
    }

    @Test
    public void removeJobSpecific() throws Exception
    {
        BatchProcessingListener listener = mock(BatchProcessingListener.class);
        owner.addBatchProcessingListener(listener);

        // This mirrors removeGlobal: the per-job remove does not touch the global registration.
        assertFalse(owner.removeBatchProcessingListener(job, listener));
        owner.addBatchProcessingListener(job, listener);

        assertTrue(owner.removeBatchProcessingListener(job, listener));
        assertTrue(owner.removeBatchProcessingListener(listener));

        assertFalse(owner.removeBatchProcessingListener(job, listener));
        assertFalse(owner.removeBatchProcessingListener(listener));

        invokeListeners();
        verify(listener, never()).onJobFinished(jobInstance);
    }

    /**
     * Calls onJobFinished on each listener in the order getListeners returns them, so ordering and
     * removal can be checked through side effects.
     */
    private void invokeListeners() throws Exception
    {
        for (BatchProcessingListener listener : owner.getListeners(jobInstance))
        {
            listener.onJobFinished(jobInstance);
        }
    }

    /**
     * Adds nothing, giving a concrete instance so the base registration logic is tested as it
     * stands.
     */
    private class Owner extends BaseBatchProcessingListenerOwner
    {

    }

    /**
     * When notified, writes its fixed index into the shared list, which records the order in which
     * listeners were invoked.
     */
    private class OrderedListener extends BaseBatchProcessingListener
    {

        private List<Integer> orders;
        private int order;

        private OrderedListener(List<Integer> orders, int order)
        {
            this.orders = orders;
            this.order = order;
        }

        @Override
        public void onJobFinished(BatchJobInstanceAdapter jobInstance)
        {
            orders.add(order);
        }
    }
}
