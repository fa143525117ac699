/*
 * Checks that DeploymentListenerProviderProcessor registers a plugin's deployment listener with
 * the deployment service on start and unregisters it on stop. The plugin mock returns a listener,
 * and a mocked wrapper factory turns that listener into a separate wrapper mock. Both checks
 * expect the wrapper, not the raw listener, so they also prove that the processor routes the
 * listener through the configured factory.
 */
package com.garletia.mule.runtime.plugin.processor.deployment;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.module.plugin.api.deployment.DeploymentListenerProvider;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class DeploymentListenerProviderProcessorTestCase extends AbstractMuleTestCase
{

    private DeploymentService deploymentService = mock(DeploymentService.class);
    private DeploymentListenerProviderProcessor processor = new DeploymentListenerProviderProcessor(deploymentService);
    private DeploymentListener deploymentListener = mock(DeploymentListener.class);
    /**
     * Kept separate from deploymentListener so the verifications can tell the wrapped listener
     * from the unwrapped one.
     */
    private DeploymentListener deploymentListenerWrapper = mock(DeploymentListener.class);
    private ManagedMulePlugin managedPlugin;

    @Before
    public void setUp() throws Exception
    {
        final DeploymentListenerProviderPlugin plugin = mock(DeploymentListenerProviderPlugin.class);
        when(plugin.getDeploymentListener()).thenReturn(deploymentListener);
        final ClassLoaderWrapperFactory<DeploymentListener> wrapperFactory = mock(ClassLoaderWrapperFactory.class);
        // The stub matches only this listener together with its own class's loader; any other
        // arguments make the mock return null, and the later verification then fails.
        when(wrapperFactory.create(deploymentListener, deploymentListener.getClass().getClassLoader())).thenReturn(deploymentListenerWrapper);

        // Replaces the processor's factory before any plugin starts, so startPlugin uses the stub
        // above.
        processor.setClassLoaderWrapperFactory(wrapperFactory);
        managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor("plugin"), plugin, mock(ArtifactClassLoader.class));
    }

    @Test
    public void addsDeploymentListenerPlugin() throws Exception
    {
        processor.startPlugin(managedPlugin);
        verify(deploymentService).addDeploymentListener(deploymentListenerWrapper);
    }

    @Test
    public void removesDeploymentListenerPlugin() throws Exception
    {
        processor.startPlugin(managedPlugin);
        // Start must come first so that a wrapper exists; seeing the same wrapper removed shows
        // the processor removes the object it added rather than the raw listener.
        processor.stopPlugin(managedPlugin);
        verify(deploymentService).removeDeploymentListener(deploymentListenerWrapper);
    }

    public interface DeploymentListenerProviderPlugin extends MulePlugin, DeploymentListenerProvider
    {

    }

}
