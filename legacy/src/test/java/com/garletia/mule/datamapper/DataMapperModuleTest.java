package com.garletia.mule.datamapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.mule.datamapper.clover.CloverEngineConfig;
import com.garletia.mule.datamapper.clover.SimpleCloverGraphExecutorFactoryImpl;
import com.garletia.mule.datamapper.config.DataMapperModuleLifecycleAdapter;
import com.garletia.mule.datamapper.config.TransformMessageProcessor;
import com.garletia.mule.datamapper.config.spring.DataMapperModuleNamespaceHandler;
import com.garletia.mule.module.datamapper.api.GraphExecutor;
import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.module.datamapper.clover.impl.CloverEngineImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;

/**
 * The newer generation. Its namespace handler refuses without a license; behind it, the module's
 * config (through its lifecycle adapter, on the pooled CloverGraphExecutorFactory) and its transform element
 * map CSV to XML with input arguments; the recycle-single executor reuses its one graph.
 */
public class DataMapperModuleTest
{
    private final DefaultMuleContext muleContext = new DefaultMuleContext("datamapper", System.getProperty("java.io.tmpdir"));
    private DataMapperModuleLifecycleAdapter module;

    /**
     * Disposes a module left over when a test fails before its own dispose. Tests set the field to
     * null after disposing, so no module is disposed twice.
     */
    @After
    public void dispose()
    {
        if (module != null)
        {
            module.dispose();
        }
    }

    @Test
    public void namespaceRefusedWithoutLicense()
    {
        try
        {
            new DataMapperModuleNamespaceHandler();
            fail("namespace handler built without a license");
        }
        catch (RuntimeException expected)
        {
            // the woven mule-ee check of every namespace handler
        }
    }

    @Test
    public void transformElementMapsCsvToXml() throws Exception
    {
        module = new DataMapperModuleLifecycleAdapter();
        module.setMuleContext(muleContext);
        module.setTransformationGraphPath("datamapper/people-csv-to-xml.grf");
        module.initialise();
        // Registered under "people", the name setModuleObject refers to below.
        muleContext.getRegistry().registerObject("people", module);

        TransformMessageProcessor transform = new TransformMessageProcessor();
        transform.setMuleContext(muleContext);
        transform.setModuleObject("people");
        Map<String, Object> arguments = new HashMap<String, Object>();
        // The value is an expression evaluated for each event. Here it reads the invocation
        // property set on the message below.
        arguments.put("country", "#[flowVars.country]");
        transform.setInputArguments(arguments);
        transform.initialise();

        DefaultMuleMessage message = new DefaultMuleMessage("name,age\nGrace,85\n", muleContext);
        message.setInvocationProperty("country", "US");
        MuleEvent result = transform.process(new DefaultMuleEvent(message, muleContext, null, null, null, null, null, false));
        // The CSV has no country column. The country element comes from the input argument.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><people><person><fullName>Grace</fullName><age>85</age><country>US</country></person></people>",
                     result.getMessage().getPayload());

        module.dispose();
        module = null;
        // Disposing the only module is expected to shut down the shared engine.
        assertFalse(CloverEngineImpl.isEngineInitialized());
    }

    @Test
    public void recycleSingleRebuildsAFailedGraph() throws Exception
    {
        // Built directly from the default engine config, with no module or Mule context.
        SimpleCloverGraphExecutorFactoryImpl factory = new SimpleCloverGraphExecutorFactoryImpl(CloverEngineConfig.createDefault());
        factory.init();
        try
        {
            GraphExecutor executor = factory.createGraphExecutor("datamapper/orders-xml-to-csv.grf");
            // A null argument map is accepted for a plain run.
            assertEquals("orderId;product;qty\n1;a;2\n", executor.execute("<o><order id=\"1\"><item>a</item><quantity>2</quantity></order></o>", null).getPayload());
            try
            {
                // Truncated XML makes the run fail while the executor's one graph is in use.
                executor.execute("<o><order", Collections.<String, Object>emptyMap());
                fail("mapped broken XML");
            }
            catch (DataMapperExecutionException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Error executing graph"));
            }
            // the failed graph was invalidated and is built again for the next run
            assertEquals("orderId;product;qty\n2;b;5\n", executor.execute("<o><order id=\"2\"><item>b</item><quantity>5</quantity></order></o>", null).getPayload());
        }
        finally
        {
            // Disposed in finally, so a failed assertion does not leave the engine running.
            factory.dispose();
        }
    }
}
