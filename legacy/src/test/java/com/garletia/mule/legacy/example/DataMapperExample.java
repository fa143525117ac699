package com.garletia.mule.legacy.example;

import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.module.datamapper.DataMapperModule;
import com.garletia.mule.module.datamapper.processors.DataMapperGraphConfig;
import com.garletia.mule.module.datamapper.processors.DataMapperMessageProcessor;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.mule.DefaultMuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Does the host's part for the data mapper. Arguments: MODE GRAPH INPUT_FILE [stream] [key=value ...]
 * <ul>
 * <li>transform: builds DataMapperMessageProcessor as the transform element would (graph config, input
 * arguments, each key=value a flow variable the input argument #[flowVars.key] reads) and shows its refusal
 * without a license; then, from just behind the check, processes an event with the file given as payload;</li>
 * <li>module: the newer generation's namespace (refused), then its config bean and transform element;</li>
 * <li>preview: what the editor's preview does: DataMapperHelper.execute(graph stream, payload, arguments).</li>
 * </ul>
 */
public class DataMapperExample
{
    public static void main(String[] allArgs) throws Exception
    {
        String mode = allArgs[0];
        String[] args = java.util.Arrays.copyOfRange(allArgs, 1, allArgs.length);
        DefaultMuleContext muleContext = TestHost.context("datamapper-example");
        String graph = args[0];
        String input = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        boolean stream = args.length > 2 && "stream".equals(args[2]);
        Map<String, Object> arguments = new HashMap<String, Object>();
        for (int i = stream ? 3 : 2; i < args.length; i++)
        {
            arguments.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }

        if ("module".equals(mode))
        {
            module(muleContext, graph, input, arguments);
            return;
        }
        if ("preview".equals(mode))
        {
            try (InputStream graphStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(graph))
            {
                System.out.println(new com.garletia.mule.module.datamapper.api.DataMapperHelper().execute(graphStream, input, arguments));
            }
            return;
        }
        DataMapperGraphConfig config = new DataMapperGraphConfig();
        config.setTransformationGraphPath(graph);
        config.setInitialPoolSize(1);
        DataMapperMessageProcessor processor = new DataMapperMessageProcessor();
        processor.setMuleContext(muleContext);
        processor.setConfig(config);
        processor.setInput("#[payload]");
        try
        {
            processor.initialise();
            System.out.println("transform started (unexpected)");
        }
        catch (InitialisationException e)
        {
            System.out.println("transform refused: " + e.getMessage());
        }

        // from just behind the check: what initialise does after it, for the processor's own module
        Field field = DataMapperMessageProcessor.class.getDeclaredField("module");
        field.setAccessible(true);
        DataMapperModule module = (DataMapperModule) field.get(processor);
        module.setTransformationGraphPath(config.getTransformationGraphPath());
        module.setInitialPoolSize(config.getInitialPoolSize());
        module.initialise();
        try
        {
            MuleEvent event = TestHost.event(muleContext, input);
            Map<String, String> inputArguments = new HashMap<String, String>();
            for (Map.Entry<String, Object> argument : arguments.entrySet())
            {
                event.getMessage().setInvocationProperty(argument.getKey(), argument.getValue());
                inputArguments.put(argument.getKey(), "#[flowVars." + argument.getKey() + "]");
            }
            processor.setInputArguments(inputArguments);
            processor.setStream(stream);
            MuleMessage message = processor.process(event).getMessage();
            Object result = message.getPayload();
            if (result instanceof InputStream)
            {
                result = new String(((InputStream) result).readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println("Content-Type: " + message.getOutboundProperty(DataMapperMessageProcessor.CONTENT_TYPE) + "; encoding " + message.getEncoding());
            System.out.println(result);
        }
        finally
        {
            processor.dispose();
        }
    }

    private static void module(DefaultMuleContext muleContext, String graph, String input, Map<String, Object> arguments) throws Exception
    {
        try
        {
            new com.garletia.mule.datamapper.config.spring.DataMapperModuleNamespaceHandler();
            System.out.println("data-mapper namespace accepted (unexpected)");
        }
        catch (RuntimeException e)
        {
            System.out.println("data-mapper namespace refused: " + e.getMessage());
        }
        com.garletia.mule.datamapper.config.DataMapperModuleLifecycleAdapter config = new com.garletia.mule.datamapper.config.DataMapperModuleLifecycleAdapter();
        config.setMuleContext(muleContext);
        config.setTransformationGraphPath(graph);
        config.initialise();
        muleContext.getRegistry().registerObject("dataMapperConfig", config);
        try
        {
            com.garletia.mule.datamapper.config.TransformMessageProcessor transform = new com.garletia.mule.datamapper.config.TransformMessageProcessor();
            transform.setMuleContext(muleContext);
            transform.setModuleObject("dataMapperConfig");
            transform.setInputArguments(arguments);
            transform.initialise();
            MuleEvent event = TestHost.event(muleContext, input);
            System.out.println(transform.process(event).getMessage().getPayload());
        }
        finally
        {
            config.dispose();
        }
    }
}
