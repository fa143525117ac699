package com.garletia.mule.module.datamapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The editor's preview calls DataMapperHelper.execute(InputStream, Object, Map) by name, as
 * SingleGraphLauncher does, with the graph file's stream, the payload and the input arguments.
 */
public class DataMapperHelperTest
{
    private Object preview(String graph, Object payload, Map<String, Object> arguments) throws Exception
    {
        // Looked up and invoked by name, as the preview does, so renaming the class or changing
        // the signature breaks this test.
        Class<?> helper = Class.forName("com.garletia.mule.module.datamapper.api.DataMapperHelper");
        Method execute = helper.getMethod("execute", InputStream.class, Object.class, Map.class);
        // The graph stream is closed even if execute throws.
        try (InputStream graphStream = getClass().getClassLoader().getResourceAsStream(graph))
        {
            // Reflection wraps anything execute throws in InvocationTargetException, which the
            // broken-payload test unwraps.
            return execute.invoke(helper.getDeclaredConstructor().newInstance(), graphStream, payload, arguments);
        }
    }

    @Test
    public void previewMapsPayload() throws Exception
    {
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><people><person><fullName>Ada</fullName><age>36</age><country>UK</country></person></people>",
                     preview("datamapper/people-csv-to-xml.grf", "name,age\nAda,36\n", Collections.<String, Object>singletonMap("country", "UK")));
    }

    @Test
    public void previewReportsABrokenPayload() throws Exception
    {
        try
        {
            // Truncated XML must make the run fail. Null input arguments are accepted.
            preview("datamapper/orders-xml-to-csv.grf", "<orders><order", null);
            fail("mapped broken XML");
        }
        catch (InvocationTargetException e)
        {
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().startsWith("Error executing graph"));
        }
    }
}
