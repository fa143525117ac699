/*
 * Checks that CompositePluginProcessor passes each lifecycle call on to every processor registered
 * with it, and that it rejects a null processor. setUp registers two mocked processors and builds
 * one ManagedMulePlugin from mocks. Each test then calls one lifecycle method on the composite and
 * verifies that both mocks received the same plugin instance.
 */
package com.garletia.mule.runtime.plugin.processor;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class CompositePluginProcessorTestCase extends AbstractMuleTestCase
{

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a composite
     * holding exactly the two processors added in setUp.
     */
    private CompositePluginProcessor composite = new CompositePluginProcessor();
    private PluginProcessor processor1;
    private PluginProcessor processor2;
    private ManagedMulePlugin managedPlugin;

    @Before
    public void setUp() throws Exception
    {
        processor1 = mock(PluginProcessor.class);
        processor2 = mock(PluginProcessor.class);
        composite.addProcessor(processor1);
        composite.addProcessor(processor2);
        // The descriptor, plugin and class loader are all mocks; the tests only check that this
        // same instance is passed through, never its contents.
        managedPlugin = new ManagedMulePlugin(mock(ServerPluginDescriptor.class), mock(MulePlugin.class), mock(ArtifactClassLoader.class));
    }

    @Test
    public void startsPluginInAllProcessors() throws Exception
    {
        composite.startPlugin(managedPlugin);
        // verify without a count expects exactly one call, so a composite that forwarded twice
        // would also fail; the order of calls across the two processors is not checked.
        verify(processor1).startPlugin(managedPlugin);
        verify(processor2).startPlugin(managedPlugin);
    }

    @Test
    public void stopsPluginFromAllProcessors() throws Exception
    {
        composite.stopPlugin(managedPlugin);
        verify(processor1).stopPlugin(managedPlugin);
        verify(processor2).stopPlugin(managedPlugin);
    }

    @Test
    public void initializesPluginInAllProcessors() throws Exception
    {
        composite.initialisePlugin(managedPlugin);
        verify(processor1).initialisePlugin(managedPlugin);
        verify(processor2).initialisePlugin(managedPlugin);
    }

    @Test
    public void disposesPluginInAllProcessors() throws Exception
    {
        composite.disposePlugin(managedPlugin);
        verify(processor1).disposePlugin(managedPlugin);
        verify(processor2).disposePlugin(managedPlugin);
    }

    @Test(expected = IllegalArgumentException.class)
    public void validatesAddedProcessor() throws Exception
    {
        // setUp has already added two valid processors, so only the null argument can raise the
        // exception here.
        composite.addProcessor(null);
    }
}
