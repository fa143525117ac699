/*
 * Checks that ImmutableBatchJob copies a BatchJob's name, maximum failed records and steps,
 * turning each step into an ImmutableBatchStep with the same name and order. It also checks that
 * the copy survives a round trip through a persistent object store. That store comes from the
 * injected ObjectStoreManager, is created in doSetUp before each test, and is used by
 * assertSerializable to store the copy and read it back.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchStep;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.tck.junit4.AbstractMuleContextTestCase;

@Feature("Batch module")
@Story("Batch job management")
public class ImmutableBatchJobTestCase extends AbstractMuleContextTestCase
{

    @Inject
    private ObjectStoreManager osManager;

    private ObjectStore<Serializable> os;

    /**
     * Registry entries supplied at startup: a mock class loader repository and a mock flow trace
     * manager, stored under the keys shown.
     */
    protected Map<String, Object> getStartUpRegistryObjects()
    {
        Map<String, Object> objects = new HashMap<>();
        objects.put("_muleClassLoaderRepository", mock(ClassLoaderRepository.class));
        objects.put("_flowTraceManager", mock(FlowTraceManager.class));

        return objects;
    }

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // Creates an unmanaged persistent store named test, after the base setup has run.
        os = osManager.createObjectStore("test", ObjectStoreSettings.unmanagedPersistent());
    }
    @Test
    public void createsImmutableBatchJob() throws Exception
    {
        BatchJob job = mock(BatchJob.class);
        when(job.getName()).thenReturn("test");
        List<BatchStep> steps = new ArrayList<>();

        BatchStep step1 = mock(BatchStep.class);
        when(step1.getName()).thenReturn("step1");
        steps.add(step1);

        BatchStep step2 = mock(BatchStep.class);
        when(step2.getName()).thenReturn("step2");
        steps.add(step2);

        when(job.getSteps()).thenReturn(steps);
        // Any value works here; the copy only has to report the same one.
        when(job.getMaxFailedRecords()).thenReturn(10);

        ImmutableBatchJob immutable = new ImmutableBatchJob(job);
        assertThat(immutable.getName(), is(job.getName()));
        assertThat(immutable.getMaxFailedRecords(), is(job.getMaxFailedRecords()));
        assertThat(immutable.getSteps(), hasSize(job.getSteps().size()));

        int stepCount = job.getSteps().size();
        // Steps are compared by index, so the copy must keep the original order.
        for (int i = 0; i < stepCount; i++)
        {
            BatchStep original = job.getSteps().get(i);
            BatchStep immutableStep = immutable.getSteps().get(i);

            checkImmutable(immutableStep);
            assertThat(immutableStep.getName(), is(original.getName()));
        }
        assertSerializable(immutable);
    }

    private void checkImmutable(BatchStep step)
    {
        assertThat(step, instanceOf(ImmutableBatchStep.class));
    }

    private void assertSerializable(Serializable value) throws Exception
    {
        // The identity hash code gives a key for each stored object; the retrieved value must be
        // an instance of the same class as the one stored.
        String key = String.valueOf(System.identityHashCode(value));
        os.store(key, value);

        assertThat(os.retrieve(key), instanceOf(value.getClass()));
    }

    /**
     * Returns true so the test takes part in injection, which fills osManager.
     */
    protected boolean doTestClassInjection()
    {
        return true;
    }
}
