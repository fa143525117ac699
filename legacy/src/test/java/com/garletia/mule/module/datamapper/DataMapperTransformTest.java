package com.garletia.mule.module.datamapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.mule.module.datamapper.config.DataMapperNamespaceHandler;
import com.garletia.mule.module.datamapper.processors.DataMapperGraphConfig;
import com.garletia.mule.module.datamapper.processors.DataMapperMessageProcessor;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;

/**
 * The transform element and its processor refuse without a license; from just behind the check, the
 * processor maps CSV to XML (an input argument from a flow variable) and streams XML as CSV through the shipped
 * graphs; the stream of a run that fails ends.
 */
public class DataMapperTransformTest
{
    /**
     * The working directory is the temp dir, so no test writes into the project tree.
     */
    private final DefaultMuleContext muleContext = new DefaultMuleContext("datamapper", System.getProperty("java.io.tmpdir"));
    private DataMapperModule module;

    /**
     * Disposes whatever module the last test initialised, so each test's graph pool is released.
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
    public void refusedWithoutLicense() throws Exception
    {
        DataMapperGraphConfig config = new DataMapperGraphConfig();
        config.setTransformationGraphPath("datamapper/people-csv-to-xml.grf");
        DataMapperMessageProcessor processor = new DataMapperMessageProcessor();
        processor.setMuleContext(muleContext);
        processor.setConfig(config);
        try
        {
            processor.initialise();
            fail("initialised without a license");
        }
        catch (InitialisationException e)
        {
            // The license check has to run in initialise, before any graph is loaded.
            assertTrue(e.getMessage(), e.getMessage().contains("No valid license found for the Data Mapper"));
        }
        try
        {
            new DataMapperNamespaceHandler();
            fail("namespace handler built without a license");
        }
        catch (RuntimeException expected)
        {
            // the woven mule-ee check of every namespace handler
        }
    }

    @Test
    public void mapsCsvToXmlWithInputArgumentFromAFlowVariable() throws Exception
    {
        DataMapperMessageProcessor processor = processor("datamapper/people-csv-to-xml.grf", false);
        // The argument is an expression, evaluated per event against the flow variable set below.
        processor.setInputArguments(Collections.singletonMap("country", "#[flowVars.country]"));
        // The city column is not mapped, so it is absent from the expected XML; rows keep their
        // order.
        MuleEvent event = event("name,age,city\nAda,36,London\nAlan,41,Wilmslow\n");
        event.getMessage().setInvocationProperty("country", "UK");
        MuleMessage message = processor.process(event).getMessage();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><people><person><fullName>Ada</fullName><age>36</age><country>UK</country></person>"
                     + "<person><fullName>Alan</fullName><age>41</age><country>UK</country></person></people>", message.getPayload());
        assertEquals("text/xml", message.getOutboundProperty(DataMapperMessageProcessor.CONTENT_TYPE));
        assertEquals("UTF-8", message.getEncoding());
    }

    /**
     * A failed run whose stream never ended would block the read below forever; the timeout turns
     * that into a failure.
     */
    @Test(timeout = 30000)
    public void streamsXmlToCsvAndEndsTheStreamOfAFailedRun() throws Exception
    {
        DataMapperMessageProcessor processor = processor("datamapper/orders-xml-to-csv.grf", true);
        String orders = "<orders><order id=\"7\"><item>pen</item><quantity>3</quantity></order><order id=\"8\"><item>ink</item><quantity>1</quantity></order></orders>";
        try (InputStream csv = (InputStream) processor.process(event(orders)).getMessage().getPayload())
        {
            assertEquals("orderId;product;qty\n7;pen;3\n8;ink;1\n", new String(csv.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream csv = (InputStream) processor.process(event("<orders><order id=\"7\">")).getMessage().getPayload())
        {
            // The broken input must give a stream that ends at once, not one that blocks or
            // throws.
            assertEquals(-1, csv.read());
        }
    }

    @Test
    public void badGraphFailsAtStart()
    {
        module = new DataMapperModule();
        module.setMuleContext(muleContext);
        module.setTransformationGraphPath("datamapper/missing.grf");
        try
        {
            module.initialise();
            fail("started with a missing graph");
        }
        catch (InitialisationException e)
        {
            // The cause has to name the missing graph file.
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("missing.grf"));
        }
    }

    /** The transform element's processor as initialise leaves it after the license check. */
    private DataMapperMessageProcessor processor(String graph, boolean stream) throws Exception
    {
        DataMapperMessageProcessor processor = new DataMapperMessageProcessor();
        processor.setMuleContext(muleContext);
        processor.setInput("#[payload]");
        processor.setStream(stream);
        // Initialising only the module leaves the processor's own initialise, and with it the
        // license check, unrun. The field name must match DataMapperMessageProcessor.
        Field field = DataMapperMessageProcessor.class.getDeclaredField("module");
        field.setAccessible(true);
        // Kept in the test field so the @After method disposes it.
        module = (DataMapperModule) field.get(processor);
        module.setTransformationGraphPath(graph);
        module.setInitialPoolSize(1);
        module.initialise();
        return processor;
    }

    private MuleEvent event(Object payload)
    {
        return new DefaultMuleEvent(new DefaultMuleMessage(payload, muleContext), muleContext, null, null, null, null, null, false);
    }
}
