/*
 * Checks that a wrapper created by DefaultClassLoaderWrapperFactory for an interface type forwards
 * calls to the wrapped instance with unchanged arguments. It also checks that building the factory
 * for a non-interface type fails with IllegalArgumentException.
 */
package com.garletia.mule.runtime.plugin.processor.deployment;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import org.junit.Test;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class DefaultClassLoaderWrapperFactoryTestCase extends AbstractMuleTestCase
{

    private DefaultClassLoaderWrapperFactory<DeploymentListener> wrapperFactory = new DefaultClassLoaderWrapperFactory<>(DeploymentListener.class);

    @Test
    public void wrapsInstance() throws Exception
    {
        DeploymentListener deploymentListener = mock(DeploymentListener.class);

        // The class loader passed here is the one that loaded the mock's own generated class.
        DeploymentListener wrappedDeploymentListener = wrapperFactory.create(deploymentListener, deploymentListener.getClass().getClassLoader());
        wrappedDeploymentListener.onDeploymentStart("app");

        verify(deploymentListener).onDeploymentStart("app");
    }

    @Test(expected = IllegalArgumentException.class)
    public void wrapsInterfacesOnly() throws Exception
    {
        // Integer is a concrete class, so the constructor rejects it before any wrapping happens;
        // the raw type is enough because only the constructor runs.
        new DefaultClassLoaderWrapperFactory(Integer.class);
    }
}
