/*
 * Lifecycle adapter factory for Java components that adds no behaviour of its own; create passes
 * the component object, its owning component, its location, the entry point resolver set and the
 * context straight into a new DefaultComponentLifecycleAdapter.
 */
package com.garletia.mule.tck.testmodels.mule;

import com.garletia.mule.compatibility.core.api.component.JavaComponent;
import com.garletia.mule.compatibility.core.api.component.LifecycleAdapter;
import com.garletia.mule.compatibility.core.api.component.LifecycleAdapterFactory;
import com.garletia.mule.compatibility.core.api.model.EntryPointResolverSet;
import com.garletia.mule.compatibility.core.component.DefaultComponentLifecycleAdapter;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.MuleContext;

public class TestComponentLifecycleAdapterFactory implements LifecycleAdapterFactory<JavaComponent>
{
    @Override
    public LifecycleAdapter create(Object pojoService, JavaComponent service, ComponentLocation componentLocation, EntryPointResolverSet resolver, MuleContext muleContext)
            throws MuleException
    {
        // Each call builds a fresh adapter, so no adapter is shared between components, and no
        // argument is checked here.
        return new DefaultComponentLifecycleAdapter(pojoService, service, componentLocation, resolver, muleContext);
    }
}
