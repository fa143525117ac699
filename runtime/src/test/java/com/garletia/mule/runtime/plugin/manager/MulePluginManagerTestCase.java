/*
 * Checks how MulePluginManager registers plugins and runs their lifecycle, using Mockito mocks for
 * MulePlugin, ArtifactClassLoader and PluginProcessor. Each test registers one or two
 * ManagedMulePlugin wrappers and makes one manager call: initialise, start, stop, dispose,
 * enablePlugin, disablePlugin or unregisterPlugin. It then verifies which mock methods ran and
 * what registeredPlugins() still holds. Together the tests require three things: a failure in one
 * plugin never stops the phase from reaching the other, initialise and start failures remove the
 * failing plugin while stop and dispose failures keep it, and start and stop skip disabled
 * plugins. JUnit builds a new instance for each test method, so the manager and the shared mocks
 * in the fields start fresh every time.
 */
package com.garletia.mule.runtime.plugin.manager;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;
import com.garletia.mule.runtime.plugin.processor.PluginProcessor;

import org.junit.Test;
import org.mockito.Mockito;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

/**
 * Test Class for MulePluginManager
 */
@SmallTest
public class MulePluginManagerTestCase extends AbstractMuleTestCase
{

    /**
     * Two distinct names let the two-plugin tests hold both wrappers in one manager at once; the
     * single-plugin tests use PLUGIN_NAME instead.
     */
    public static final String PLUGIN1_NAME = "plugin1";
    public static final String PLUGIN2_NAME = "plugin2";
    public static final String PLUGIN_NAME = "plugin";
    /**
     * Tests that check PluginProcessor calls inject a mock through setPluginProcessor before
     * registering anything. The other tests use the manager as constructed and still expect the
     * wrapped MulePlugin's own lifecycle methods to be reached.
     */
    private MulePluginManager pluginManager = new MulePluginManager();
    /**
     * Shared class-loader mock that is never stubbed or verified; it only fills the class-loader
     * argument of the ManagedMulePlugin constructor.
     */
    private final ArtifactClassLoader pluginClassLoader = mock(ArtifactClassLoader.class);
    /**
     * Shared plugin mock for the single-plugin tests. As a Mockito mock, isDisabledOnEnvironment
     * returns false unless a test stubs it, and only the environment tests stub it to true.
     */
    private final MulePlugin plugin = mock(MulePlugin.class);

    /**
     * Checks that registeredPlugins() exposes the wrapper passed to registerPlugin, using contains
     * on the returned collection.
     */
    @Test
    public void registersPlugin()
    {
        ManagedMulePlugin managedPlugin = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.registerPlugin(managedPlugin);
        assertTrue(pluginManager.registeredPlugins().contains(managedPlugin));
    }

    /**
     * Unregistration is keyed by the name string from getName(), not by the object, so the manager
     * has to map that name back to the registered wrapper for the later contains check to come out
     * false.
     */
    @Test
    public void unregistersPlugin() throws Exception
    {
        ManagedMulePlugin managedPlugin = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.unregisterPlugin(managedPlugin.getName());
        assertFalse("Plugin was not properly unregistered", pluginManager.registeredPlugins().contains(managedPlugin));
    }

    /**
     * The first registerPlugin goes into an empty manager, so the second call with the same
     * wrapper is the one expected to throw PluginAlreadyRegisteredException.
     */
    @Test(expected = PluginAlreadyRegisteredException.class)
    public void throwsExceptionRegisteringSamePluginTwice() throws Exception
    {
        ManagedMulePlugin managedPlugin = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.registerPlugin(managedPlugin);
    }

    /**
     * Nothing is registered here; the wrapper is built only to supply a name, and unregistering
     * that unknown name must throw PluginNoRegisteredException.
     */
    @Test(expected = PluginNoRegisteredException.class)
    public void throwsExceptionUnregisteringNoRegisteredPlugin() throws Exception
    {
        ManagedMulePlugin managedPlugin = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.unregisterPlugin(managedPlugin.getName());
    }

    /**
     * Both plugins throw from initialise, yet verify (one call by default) requires each to be
     * called, so one failure cannot cut the phase short. Neither RuntimeException may escape
     * pluginManager.initialise(), or the test would error. The empty registry afterwards shows
     * that each failing plugin was unregistered.
     */
    @Test
    public void appliesInitializePhaseToRegisteredPlugins() throws Exception
    {
        MulePlugin plugin1 = mock(MulePlugin.class);
        // doThrow(...).when(mock) is the Mockito form needed here because initialise returns void
        // and cannot sit inside when(...).
        doThrow(new RuntimeException()).when(plugin1).initialise();
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN1_NAME), plugin1, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);

        MulePlugin plugin2 = mock(MulePlugin.class);
        doThrow(new RuntimeException()).when(plugin2).initialise();
        ManagedMulePlugin managedPlugin2 = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN2_NAME), plugin2, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.initialise();

        verify(plugin1).initialise();
        verify(plugin2).initialise();

        assertThat(pluginManager.registeredPlugins(), is(empty()));
    }

    /**
     * Single-plugin case of the rule above: a plugin whose initialise throws must be gone from
     * registeredPlugins() once the phase ends.
     */
    @Test
    public void unregistersPluginOnInitializionFailure() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        // getPlugin() has to return the mock given to the constructor, because Mockito can only
        // stub and verify real mocks; otherwise this line and the verify below would fail.
        doThrow(new RuntimeException()).when(managedPlugin.getPlugin()).initialise();
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.initialise();
        Mockito.verify(managedPlugin.getPlugin()).initialise();
        assertFalse("Plugin was not properly unregistered", pluginManager.registeredPlugins().contains(managedPlugin));
    }

    /**
     * Only plugin1 fails here. plugin2 must still be initialised, whichever order the manager
     * walks its plugins in, so a failure never skips its neighbours.
     */
    @Test
    public void appliesInitializationToPluginsBesidesInitializationErrors() throws Exception
    {
        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        doThrow(new RuntimeException()).when(managedPlugin1.getPlugin()).initialise();
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.initialise();
        Mockito.verify(managedPlugin1.getPlugin()).initialise();
        Mockito.verify(managedPlugin2.getPlugin()).initialise();
    }

    /**
     * With a processor injected, initialise must hand each registered wrapper (the
     * ManagedMulePlugin, not the inner MulePlugin) to initialisePlugin exactly once.
     */
    @Test
    public void invokesPluginProcessorToEachPluginOnInitialize() throws Exception
    {
        PluginProcessor pluginProcessor = mock(PluginProcessor.class);
        pluginManager.setPluginProcessor(pluginProcessor);

        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.initialise();

        verify(pluginProcessor).initialisePlugin(managedPlugin1);
        verify(pluginProcessor).initialisePlugin(managedPlugin2);
    }

    /**
     * Gives each wrapper its own fresh MulePlugin and class-loader mocks, so doThrow or verify on
     * one plugin never touches another. The parameter plugin1 is only the descriptor name.
     */
    private ManagedMulePlugin createManagedPlugin(String plugin1)
    {
        ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(plugin1);
        return new ManagedMulePlugin(descriptor1, mock(MulePlugin.class), mock(ArtifactClassLoader.class));
    }

    /**
     * Start mirrors initialise: both failing plugins are still called once, no exception escapes
     * start, and both are dropped, leaving the registry empty.
     */
    @Test
    public void appliesStartPhaseToRegisteredPlugins() throws Exception
    {
        MulePlugin plugin1 = mock(MulePlugin.class);
        doThrow(new RuntimeException()).when(plugin1).start();
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN1_NAME), plugin1, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);

        MulePlugin plugin2 = mock(MulePlugin.class);
        doThrow(new RuntimeException()).when(plugin2).start();
        ManagedMulePlugin managedPlugin2 = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN2_NAME), plugin2, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.start();

        verify(plugin1).start();
        verify(plugin2).start();

        assertThat(pluginManager.registeredPlugins(), is(empty()));
    }

    /**
     * The wrapper is never given setEnabled, and the mock reports false for
     * isDisabledOnEnvironment. Start reaching the plugin therefore shows that a new
     * ManagedMulePlugin counts as enabled.
     */
    @Test
    public void appliesStartPhaseToEnabledPlugin() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);

        pluginManager.start();

        verify(managedPlugin.getPlugin()).start();
    }

    /**
     * First skip condition: with isDisabledOnEnvironment stubbed to true, start must make zero
     * calls to the plugin's start, which times(0) asserts.
     */
    @Test
    public void skipsStartPhaseOnPluginDisabledOnEnvironment() throws Exception
    {
        when(plugin.isDisabledOnEnvironment()).thenReturn(true);
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);

        pluginManager.start();

        verify(managedPlugin.getPlugin(), times(0)).start();
    }

    /**
     * Second skip condition: the wrapper's own enabled flag set to false also blocks start, even
     * though the environment check returns false here.
     */
    @Test
    public void ignoresDisabledPluginOnStart() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        managedPlugin.setEnabled(false);
        pluginManager.registerPlugin(managedPlugin);

        pluginManager.start();

        verify(managedPlugin.getPlugin(), times(0)).start();
    }

    /**
     * Single-plugin start failure: the plugin is still called once and must no longer be
     * registered afterwards.
     */
    @Test
    public void unregistersPluginOnStartFailure() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        doThrow(new RuntimeException()).when(managedPlugin.getPlugin()).start();
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.start();
        Mockito.verify(managedPlugin.getPlugin()).start();
        assertFalse("Plugin was not properly unregistered", pluginManager.registeredPlugins().contains(managedPlugin));
    }

    /**
     * Only plugin1 throws on start; plugin2 must still be started, so a start failure does not
     * stop the loop over the other registered plugins.
     */
    @Test
    public void appliesStartToPluginsBesidesStartingErrors() throws Exception
    {
        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        doThrow(new RuntimeException()).when(managedPlugin1.getPlugin()).start();
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.start();
        Mockito.verify(managedPlugin1.getPlugin()).start();
        Mockito.verify(managedPlugin2.getPlugin()).start();
    }


    /**
     * On start, the injected processor must receive each registered wrapper once through
     * startPlugin.
     */
    @Test
    public void invokesPluginProcessorToEachPluginOnStart() throws Exception
    {
        PluginProcessor pluginProcessor = mock(PluginProcessor.class);
        pluginManager.setPluginProcessor(pluginProcessor);

        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.start();

        verify(pluginProcessor).startPlugin(managedPlugin1);
        verify(pluginProcessor).startPlugin(managedPlugin2);
    }

    /**
     * Unlike initialise and start, dispose failures do not unregister anything. Both plugins are
     * still called once, and the registry must still hold exactly 2.
     */
    @Test
    public void appliesDisposePhaseToRegisteredPlugins() throws Exception
    {
        MulePlugin plugin1 = mock(MulePlugin.class);
        doThrow(new RuntimeException()).when(plugin1).dispose();
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN1_NAME), plugin1, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);

        MulePlugin plugin2 = mock(MulePlugin.class);
        doThrow(new RuntimeException()).when(plugin2).dispose();
        ManagedMulePlugin managedPlugin2 = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN2_NAME), plugin2, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.dispose();

        verify(plugin1).dispose();
        verify(plugin2).dispose();

        assertThat(pluginManager.registeredPlugins().size(), equalTo(2));
    }

    /**
     * plugin1 throws from dispose. The manager's dispose must swallow that, not rethrow, and must
     * still dispose plugin2.
     */
    @Test
    public void ignoresExceptionOnPluginDisposing() throws Exception
    {
        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        doThrow(new RuntimeException()).when(managedPlugin1.getPlugin()).dispose();
        doThrow(new RuntimeException()).when(managedPlugin1.getPlugin()).initialise();
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        doThrow(new RuntimeException()).when(managedPlugin2.getPlugin()).initialise();
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.dispose();
        Mockito.verify(managedPlugin1.getPlugin()).dispose();
        Mockito.verify(managedPlugin2.getPlugin()).dispose();
    }

    /**
     * On dispose, the injected processor must receive each registered wrapper once through
     * disposePlugin.
     */
    @Test
    public void invokesPluginProcessorToEachPluginOnDispose() throws Exception
    {
        PluginProcessor pluginProcessor = mock(PluginProcessor.class);
        pluginManager.setPluginProcessor(pluginProcessor);

        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.dispose();

        verify(pluginProcessor).disposePlugin(managedPlugin1);
        verify(pluginProcessor).disposePlugin(managedPlugin2);
    }

    /**
     * Stop behaves like dispose on failure: each plugin is still called once, the exceptions stay
     * inside the manager, and both stay registered, so the size is still 2.
     */
    @Test
    public void appliesStopPhaseToRegisteredPlugins() throws Exception
    {
        MulePlugin plugin1 = mock(MulePlugin.class);
        doThrow(new RuntimeException()).when(plugin1).stop();
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN1_NAME), plugin1, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);

        MulePlugin plugin2 = mock(MulePlugin.class);
        doThrow(new RuntimeException()).when(plugin2).stop();
        ManagedMulePlugin managedPlugin2 = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN2_NAME), plugin2, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.stop();

        verify(plugin1).stop();
        verify(plugin2).stop();

        assertThat(pluginManager.registeredPlugins().size(), equalTo(2));
    }

    /**
     * A newly built wrapper counts as enabled, so stop must reach the plugin's stop.
     */
    @Test
    public void appliesStopPhaseToEnabledPlugin() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);

        pluginManager.stop();

        verify(managedPlugin.getPlugin()).stop();
    }

    /**
     * A wrapper with its enabled flag set to false must get zero stop calls when the manager
     * stops.
     */
    @Test
    public void ignoresDisabledPluginOnStop() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        managedPlugin.setEnabled(false);
        pluginManager.registerPlugin(managedPlugin);

        pluginManager.stop();

        verify(managedPlugin.getPlugin(), times(0)).stop();
    }

    /**
     * Only plugin1 throws on stop; plugin2 must still be stopped, so a stop failure does not skip
     * the other registered plugin.
     */
    @Test
    public void appliesStopToPluginsBesidesStoppingErrors() throws Exception
    {
        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        doThrow(new RuntimeException()).when(managedPlugin1.getPlugin()).stop();
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        pluginManager.registerPlugin(managedPlugin2);

        // Called without a prior start, which shows that the manager's stop phase does not require
        // start to have run first.
        pluginManager.stop();
        Mockito.verify(managedPlugin1.getPlugin()).stop();
        Mockito.verify(managedPlugin2.getPlugin()).stop();
    }

    /**
     * On stop, the injected processor must receive each registered wrapper once through
     * stopPlugin.
     */
    @Test
    public void invokesPluginProcessorToEachPluginOnStop() throws Exception
    {
        PluginProcessor pluginProcessor = mock(PluginProcessor.class);
        pluginManager.setPluginProcessor(pluginProcessor);

        ManagedMulePlugin managedPlugin1 = createManagedPlugin(PLUGIN1_NAME);
        pluginManager.registerPlugin(managedPlugin1);

        ManagedMulePlugin managedPlugin2 = createManagedPlugin(PLUGIN2_NAME);
        pluginManager.registerPlugin(managedPlugin2);

        pluginManager.stop();

        verify(pluginProcessor).stopPlugin(managedPlugin1);
        verify(pluginProcessor).stopPlugin(managedPlugin2);
    }

    /**
     * disablePlugin finds the wrapper by name and must leave its isEnabled() false.
     */
    @Test
    public void disablesEnabledPlugin() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.disablePlugin(managedPlugin.getName());
        assertThat(managedPlugin.isEnabled(), equalTo(false));
    }

    /**
     * Disabling is more than a flag change: an enabled plugin must also have its stop called
     * during disablePlugin.
     */
    @Test
    public void stopsPluginOnDisabling() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), mock(MulePlugin.class), pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.disablePlugin(managedPlugin.getName());
        verify(managedPlugin.getPlugin()).stop();
    }

    /**
     * The stop done by disablePlugin goes through the processor too, which must get stopPlugin
     * with the wrapper.
     */
    @Test
    public void invokesPluginProcessorOnPluginDisabling() throws Exception
    {
        PluginProcessor pluginProcessor = mock(PluginProcessor.class);
        pluginManager.setPluginProcessor(pluginProcessor);

        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), mock(MulePlugin.class), pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.disablePlugin(managedPlugin.getName());

        verify(pluginProcessor).stopPlugin(managedPlugin);
    }

    /**
     * Disabling a wrapper whose flag is already false must throw PluginLifecycleException rather
     * than being treated as a no-op.
     */
    @Test(expected = PluginLifecycleException.class)
    public void throwsErrorIfPluginAlreadyStopped() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), mock(MulePlugin.class), pluginClassLoader);
        managedPlugin.setEnabled(false);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.disablePlugin(managedPlugin.getName());
    }

    /**
     * The manager is empty here, so any name passed to disablePlugin must throw
     * PluginNoRegisteredException.
     */
    @Test(expected = PluginNoRegisteredException.class)
    public void throwsExceptionDisablingUnRegisteredPlugin() throws Exception
    {
        pluginManager.disablePlugin("noRegisteredPlugin");
    }

    /**
     * enablePlugin finds a disabled wrapper by name and must leave its isEnabled() true.
     */
    @Test
    public void enabledDisabledPlugin() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), mock(MulePlugin.class), pluginClassLoader);
        managedPlugin.setEnabled(false);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.enablePlugin(managedPlugin.getName());
        assertThat(managedPlugin.isEnabled(), equalTo(true));
    }

    /**
     * Enabling is the counterpart of disabling: besides flipping the flag, it must call the
     * plugin's start.
     */
    @Test
    public void startsPluginOnEnabling() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), mock(MulePlugin.class), pluginClassLoader);
        managedPlugin.setEnabled(false);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.enablePlugin(managedPlugin.getName());
        verify(managedPlugin.getPlugin()).start();
    }

    /**
     * The start done by enablePlugin must go through the processor's startPlugin with the wrapper.
     */
    @Test
    public void invokesPluginProcessorOnPluginEnabling() throws Exception
    {
        PluginProcessor pluginProcessor = mock(PluginProcessor.class);
        pluginManager.setPluginProcessor(pluginProcessor);

        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        managedPlugin.setEnabled(false);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.enablePlugin(managedPlugin.getName());

        verify(pluginProcessor).startPlugin(managedPlugin);
    }

    /**
     * The wrapper is enabled by default, so calling enablePlugin on it must throw
     * PluginLifecycleException instead of starting it again.
     */
    @Test(expected = PluginLifecycleException.class)
    public void throwsErrorIfPluginAlreadyStarted() throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), mock(MulePlugin.class), pluginClassLoader);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.enablePlugin(managedPlugin.getName());
    }

    /**
     * The manager is empty here, so any name passed to enablePlugin must throw
     * PluginNoRegisteredException.
     */
    @Test(expected = PluginNoRegisteredException.class)
    public void throwsExceptionEnablingUnRegisteredPlugin() throws Exception
    {
        pluginManager.enablePlugin("noRegisteredPlugin");
    }

    /**
     * The wrapper's flag is false, which would normally allow enabling. But the mock reports that
     * the plugin is disabled on the environment, and that check must win, making enablePlugin
     * throw PluginLifecycleException.
     */
    @Test(expected = PluginLifecycleException.class)
    public void throwsExceptionEnablingDisabledInEnvironment() throws Exception
    {
        when(plugin.isDisabledOnEnvironment()).thenReturn(true);
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor(PLUGIN_NAME), plugin, pluginClassLoader);
        managedPlugin.setEnabled(false);
        pluginManager.registerPlugin(managedPlugin);
        pluginManager.enablePlugin(managedPlugin.getName());
    }
}
