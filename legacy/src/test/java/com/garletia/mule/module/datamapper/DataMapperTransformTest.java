package com.garletia.mule.module.datamapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.mule.module.datamapper.config.DataMapperNamespaceHandler;
import com.garletia.mule.module.datamapper.processors.DataMapperGraphConfig;
import com.garletia.mule.module.datamapper.processors.DataMapperMessageProcessor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Job 1: the transform element and its processor refuse without a license; from just behind the check, the
 * module the processor drives maps CSV to XML and XML to CSV through the shipped graphs, with input arguments.
 */
public class DataMapperTransformTest
{
    private final DefaultMuleContext muleContext = new DefaultMuleContext("datamapper", System.getProperty("java.io.tmpdir"));
    private DataMapperModule module;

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
    public void mapsCsvToXmlWithInputArgument() throws Exception
    {
        module = module("datamapper/people-csv-to-xml.grf");
        Object xml = module.transform(event("name,age,city\nAda,36,London\nAlan,41,Wilmslow\n"), "name,age,city\nAda,36,London\nAlan,41,Wilmslow\n",
                Collections.<String, Object>singletonMap("country", "UK"), false, 4024);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><people><person><fullName>Ada</fullName><age>36</age><country>UK</country></person>"
                     + "<person><fullName>Alan</fullName><age>41</age><country>UK</country></person></people>", xml);
        assertEquals("text/xml", module.getOutputContentType());
        assertEquals("UTF-8", module.getOutputEncoding());
    }

    @Test
    public void streamsXmlToCsv() throws Exception
    {
        module = module("datamapper/orders-xml-to-csv.grf");
        String orders = "<orders><order id=\"7\"><item>pen</item><quantity>3</quantity></order><order id=\"8\"><item>ink</item><quantity>1</quantity></order></orders>";
        Object out = module.transform(event(orders), orders, null, true, 64);
        try (InputStream csv = (InputStream) out)
        {
            assertEquals("orderId;product;qty\n7;pen;3\n8;ink;1\n", new String(csv.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/csv", module.getOutputContentType());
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
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("missing.grf"));
        }
    }

    private DataMapperModule module(String graph) throws Exception
    {
        DataMapperModule m = new DataMapperModule();
        m.setMuleContext(muleContext);
        m.setTransformationGraphPath(graph);
        m.setInitialPoolSize(1);
        m.initialise();
        return m;
    }

    private MuleEvent event(Object payload)
    {
        return new DefaultMuleEvent(new DefaultMuleMessage(payload, muleContext), muleContext, null, null, null, null, null, false);
    }
}
