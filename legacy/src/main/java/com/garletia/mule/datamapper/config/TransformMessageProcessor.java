package com.garletia.mule.datamapper.config;

import com.garletia.mule.datamapper.DataMapperModule;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.util.AttributeEvaluator;

/**
 * The transform element of the data-mapper module: evaluates the input (default the payload) and the input
 * arguments against the message, calls DataMapperModule.transform on the configured module and makes the
 * result the payload.
 */
public class TransformMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware
{
    private Object moduleObject;
    /**
     * Unless set otherwise, the message payload is what gets transformed.
     */
    private String input = "#[payload]";
    private Object inputArguments;
    private MuleContext muleContext;
    private DataMapperModule module;

    @Override
    public void initialise() throws InitialisationException
    {
        // config-ref names the module's config bean
        Object found = moduleObject instanceof String ? muleContext.getRegistry().lookupObject((String) moduleObject) : moduleObject;
        // This catches both a name with no registry entry and an object of another type.
        if (!(found instanceof DataMapperModule))
        {
            throw new InitialisationException(org.mule.config.i18n.MessageFactory.createStaticMessage("No data-mapper config found: " + moduleObject), this);
        }
        module = (DataMapperModule) found;
    }

    @Override
    @SuppressWarnings("unchecked")
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        Object inputValue = evaluate(input, event);
        // Stays null when no input arguments are configured.
        Map<String, Object> arguments = null;
        if (inputArguments instanceof String)
        {
            // A string is one expression, and its result is used as the whole argument map.
            arguments = (Map<String, Object>) evaluate((String) inputArguments, event);
        }
        else if (inputArguments instanceof Map)
        {
            arguments = new HashMap<String, Object>();
            for (Map.Entry<?, ?> argument : ((Map<?, ?>) inputArguments).entrySet())
            {
                Object value = argument.getValue();
                // Keys become strings; only string values are evaluated, and others pass as they
                // are. For example, {limit=5, id="#[x]"} keeps 5 and replaces the id with the
                // result of #[x].
                arguments.put(String.valueOf(argument.getKey()), value instanceof String ? evaluate((String) value, event) : value);
            }
        }
        try
        {
            // The same event is returned, now carrying the transform result as its payload.
            event.getMessage().setPayload(module.transform(inputValue, arguments));
            return event;
        }
        catch (Exception e)
        {
            // Any failure in the transform becomes a MessagingException that carries the current
            // event.
            throw new MessagingException(event, e);
        }
    }

    private Object evaluate(String expression, MuleEvent event)
    {
        // A fresh evaluator is built on every call, so each expression is parsed again for every
        // message.
        return new AttributeEvaluator(expression).initialize(muleContext.getExpressionManager()).resolveValue(event.getMessage());
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        // initialise and process both rely on this being set beforehand.
        this.muleContext = muleContext;
    }

    public void setModuleObject(Object moduleObject)
    {
        this.moduleObject = moduleObject;
    }

    public void setInput(String input)
    {
        this.input = input;
    }

    public void setInputArguments(Object inputArguments)
    {
        this.inputArguments = inputArguments;
    }
}
