/*
 * Builds the Mule Spring configuration for a single policy. The constructor passes a shared
 * property-placeholder resource and the policy's XML definition, read as an in-memory resource, to
 * the base builder. It opens a file-backed MapDB database only when the policy carries data.
 * doCreateApplicationContext creates a PolicyContext that shares that database and is parented to
 * the nearest MuleArtifactContext above the registry's Spring context. createSpringRegistry wraps
 * the resulting context in a DefaultPolicyRegistry built with the same policy and database.
 */
package com.garletia.module.policies.context;

import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.config.spring.DefaultPolicyRegistry;
import com.garletia.module.policies.store.PoliciesDirectoryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.api.lifecycle.Startable;
import org.mule.config.ConfigResource;
import org.mule.config.i18n.CoreMessages;
import org.mule.config.spring.OptionalObjectsController;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.registry.AbstractRegistry;
import org.mule.util.IOUtils;
import org.springframework.context.ApplicationContext;

public class PolicyConfigurationBuilder extends SpringXmlConfigurationBuilder
{

    private final PolicyDefinition policyDefinition;
    /**
     * Null when the policy has no data; PolicyContext and DefaultPolicyRegistry receive it as is.
     */
    private final DB database;

    private PoliciesDirectoryUtil policiesDirectoryUtil = new PoliciesDirectoryUtil();

    private static final String POLICIES_PROPERTY_PLACEHOLDER_PROCESSOR = "mule-policies-property-placeholder-processor.xml";

    private static final String MULE_ARTIFACT_CONTEXT_CLASS = "MuleArtifactContext";

    public PolicyConfigurationBuilder(PolicyDefinition policyDefinition) throws ConfigurationException, IOException
    {
        // The placeholder-processor resource is listed before the policy text, which is turned
        // from the definition string into a stream named after the policy.
        super(new ConfigResource[] {new ConfigResource(POLICIES_PROPERTY_PLACEHOLDER_PROCESSOR),
                new ConfigResource(policyDefinition.getName(), IOUtils.toInputStream(policyDefinition.getDefinition()))});
        this.policyDefinition = policyDefinition;
        if (this.policyDefinition.getData() != null)
        {
            try
            {
                this.database = this.createDatabase();
            }
            catch (FileNotFoundException e)
            {
                // The FileNotFoundException is rethrown as a ConfigurationException, so a database
                // failure surfaces as the same type as other configuration failures.
                throw new ConfigurationException(CoreMessages.createStaticMessage("Unable to create database for policy"), e);
            }
        }
        else
        {
            this.database = null;
        }
    }

    @Override
    protected ApplicationContext doCreateApplicationContext(MuleContext muleContext, ConfigResource []

    configResources, OptionalObjectsController optionalObjectsController)
    {
        PolicyContext policyContext = new PolicyContext(muleContext, configResources, this.database, optionalObjectsController);
        // If nothing is registered under "springApplicationContext", getMuleAppContext receives
        // null and returns null, so the policy context gets no parent.
        ApplicationContext parentApplicationContext = this.getMuleAppContext((ApplicationContext) muleContext.getRegistry()
                .lookupObject("springApplicationContext"));
        if (parentApplicationContext != null)
        {
            // Stores the parent in the inherited parentContext field as well as setting it on the
            // new context.
            parentContext = parentApplicationContext;
            policyContext.setParent(parentContext);
        }
        return policyContext;
    }

    /**
     * Walks up the parent chain and returns the first context whose simple class name is exactly
     * "MuleArtifactContext". For a context whose parent is such a context, the parent is returned;
     * if no ancestor matches, the walk reaches a null parent and returns null. Because the test
     * uses the simple name, subclasses such as PolicyContext do not match.
     */
    private ApplicationContext getMuleAppContext(ApplicationContext context)
    {
        if (context != null)
        {
            if (MULE_ARTIFACT_CONTEXT_CLASS.equals(context.getClass().getSimpleName()))
            {
                return context;
            }
            else
            {
                return getMuleAppContext(context.getParent());
            }
        }

        return context;

    }

    @Override
    protected List<ConfigResource> getConfigResources() throws IOException
    {
        List<ConfigResource> allResources = new ArrayList<ConfigResource>();
        // Copies the inherited configResources array into a new mutable list; no resources are
        // added.
        allResources.addAll(Arrays.asList(configResources));
        return allResources;
    }

    @Override
    protected void applyLifecycle(LifecycleManager lifecycleManager) throws Exception
    {
        // The lifecycleManager argument is not used. Only the registry's start phase is fired, and
        // it is skipped when already complete, so the registry is not started twice.
        LifecycleManager registryLifecycleManager = ((AbstractRegistry) registry).getLifecycleManager();
        if (!registryLifecycleManager.isPhaseComplete(Startable.PHASE_NAME))
        {
            registryLifecycleManager.fireLifecycle(Startable.PHASE_NAME);
        }
    }

    @Override
    protected void createSpringRegistry(MuleContext muleContext, ApplicationContext applicationContext) throws Exception
    {
        // The registry gets the same database as PolicyContext; the hook runs after construction
        // but before initialise, so subclasses see an uninitialised registry.
        this.registry = new DefaultPolicyRegistry(this.policyDefinition, applicationContext, muleContext, this.database);
        beforeInitialisation(muleContext, applicationContext);
        this.registry.initialise();
    }

    /**
     * Empty extension point for subclasses, called from createSpringRegistry.
     */
    protected void beforeInitialisation(MuleContext muleContext, ApplicationContext applicationContext)
    {
        // Nothing to do here
    }

    public DefaultPolicyRegistry getRegistry()
    {
        // The cast relies on createSpringRegistry having stored a DefaultPolicyRegistry in the
        // inherited field.
        return (DefaultPolicyRegistry) super.registry;
    }

    private DB createDatabase() throws FileNotFoundException
    {
        // The database file is named after the policy with a ".db" suffix inside the policies
        // directory, and MapDB is asked to close it when the JVM shuts down.
        return DBMaker.newFileDB(new File(this.policiesDirectoryUtil.getDirectory(), this.policyDefinition.getName() + ".db"))
                .strictDBGet().closeOnJvmShutdown().make();
    }
}
