/*
 * Base for functional tests of apps that use the compatibility module. It takes its class loading
 * setup from the runner config interface, gets an injected extensions client, and lets subclasses
 * fetch the object behind a Java component in a named flow.
 */
package com.garletia.mule.test;

import com.garletia.mule.compatibility.core.api.component.JavaComponent;
import com.garletia.mule.compatibility.core.component.AbstractJavaComponent;

import java.util.Optional;

import javax.inject.Inject;

import org.junit.Rule;
import org.mule.functional.junit4.MuleArtifactFunctionalTestCase;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.tck.junit4.rule.SystemProperty;

public abstract class CompatibilityArtifactFunctionalTestCase extends MuleArtifactFunctionalTestCase implements CompatibilityPluginFunctionalTestCaseRunnerConfig
{

    @Inject
    protected ExtensionsClient client;

    /**
     * Sets mule.test.mel.default to true around each test.
     */
    @Rule
    public SystemProperty melDefault = new SystemProperty("mule.test.mel.default", "true");

    protected Object getComponent(final String flowName) throws Exception
    {
        // Tries a plain component first, then a pooled one; if the flow has neither, the last get
        // throws NoSuchElementException.
        return doGetComponent(flowName, "component").orElseGet(() -> doGetComponent(flowName, "pooled-component").get());
    }

    private Optional<Object> doGetComponent(final String flowName, final String name)
    {
        // Keeps compatibility components of the given kind whose root container location string
        // equals the flow name, and returns the instance its object factory builds for any one of
        // them.
        return locator.find(ComponentIdentifier.builder().namespace("compatibility").name(name).build()).stream()
                .filter(c -> flowName.equals(c.getRootContainerLocation().toString()))
                .filter(c -> c instanceof JavaComponent)
                .map(c -> {
                    try
                    {
                        return ((AbstractJavaComponent)c).getObjectFactory().getInstance(muleContext);
                    }
                    catch (Exception e)
                    {
                        // Wrapped because the lambda cannot throw the checked exception.
                        throw new MuleRuntimeException(e);
                    }
                })
                .findAny();
    }

}
