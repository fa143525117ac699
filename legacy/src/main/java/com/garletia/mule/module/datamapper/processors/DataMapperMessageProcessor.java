/*
 * Runs a transformation graph on each Mule event. At start-up it checks the license, picks the
 * graph config, resolves an optional return class and initialises a DataMapperModule. For each
 * message it evaluates the input and argument expressions, runs the module, converts input and
 * output types when needed, and writes the result to the payload or to a target expression. The
 * module is created in the constructor and receives the MuleContext through setMuleContext. That
 * call must come before initialise, because process, and initialise when no config is set, read
 * muleContext. dispose releases the module.
 */
package com.garletia.mule.module.datamapper.processors;

import com.garletia.mule.module.datamapper.DataMapperModule;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.module.datamapper.boot.DataMapperLicenseCheck;
import com.garletia.mule.module.datamapper.i18n.DataMapperMessages;
import com.garletia.licm.LicenseKeyException;

import de.schlichtherle.license.LicenseContentException;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.mule.api.DefaultMuleException;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.module.xml.transformer.XmlToOutputHandler;
import org.mule.transformer.simple.ObjectToString;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.transport.NullPayload;
import org.mule.util.AttributeEvaluator;

/**
 * Executes a Data Mapper transformation graph on the message.
 */

public class DataMapperMessageProcessor implements MuleContextAware, Initialisable, MessageProcessor, Disposable
{

    /**
     * Outbound property name under which the module's output content type is set when the result
     * replaces the payload.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    private DataMapperModule module;
    /**
     * Maps each argument name to an expression string; every expression is evaluated against the
     * current message on each call to process.
     */
    private Map<String, String> inputArguments = new HashMap<String, String>();
    private DataMapperGraphConfig config;
    private String input;
    private boolean stream = false;
    /**
     * Passed unchanged, together with stream, to module.transform for every message.
     */
    private int pipeSize = 4024;
    /**
     * returnClass is the configured class name. initialise loads it into returnClassType, which
     * stays null when no name is set, and a null type turns off output conversion.
     */
    private String returnClass;
    private Class<?> returnClassType;
    /**
     * Expression to enrich with the result; an empty value or exactly #[payload] means the result
     * replaces the payload instead.
     */
    private String target;
    private MuleContext muleContext;

    public DataMapperMessageProcessor()
    {
        module = new DataMapperModule();
    }


    public void initialise() throws InitialisationException
    {

        try
        {
            // The license check runs first, so an unlicensed setup fails before any config lookup
            // or graph loading.
            DataMapperLicenseCheck.checkDMEntitlement();
        }
        catch (LicenseContentException e)
        {
            throw new InitialisationException(new DataMapperMessages().createNoLicenseFound(), e, this);
        }
        catch (LicenseKeyException e)
        {

            throw new InitialisationException(new DataMapperMessages().createNoLicenseFound(), e, this);
        }

        // Without an explicit config, exactly one DataMapperGraphConfig must be registered. With
        // none or with two there is no way to choose, so the error reports the count found.
        if(getConfig() == null){
            final Map<String, DataMapperGraphConfig> configMap = muleContext.getRegistry().lookupByType(DataMapperGraphConfig.class);
            if(configMap.size()!=1){
                throw new InitialisationException(new DataMapperMessages().createNoDefaultConfig(configMap.size()), this);
            }
            setConfig(configMap.values().iterator().next());
        }

        if(returnClass!=null){
            try
            {
                // Loading the class here makes a wrong name fail at start-up rather than on the
                // first message.
                returnClassType = Class.forName(returnClass);
            }
            catch (ClassNotFoundException e)
            {
                throw new InitialisationException(new DataMapperMessages().createReturnClassError(), e, this);
            }
        }

        // The config must be settled above before these reads, and the module is initialised only
        // after it holds the path and pool size.
        module.setTransformationGraphPath(getConfig().getTransformationGraphPath());
        module.setInitialPoolSize(getConfig().getInitialPoolSize());

        module.initialise();

    }


    public MuleEvent process(MuleEvent event) throws MuleException
    {

        ExpressionManager expressionManager = muleContext.getExpressionManager();

        Map<String,Object> resolvedInputArguments = new HashMap<String, Object>();

        // A new evaluator is built for each argument on each message, and the resolved values keep
        // the names of their definitions. With no arguments, the map passed on is empty.
        for(Map.Entry<String,String> inputArgumentDef : inputArguments.entrySet()){
            AttributeEvaluator attributeEvaluator = new AttributeEvaluator(inputArgumentDef.getValue());
            attributeEvaluator.initialize(expressionManager);
            resolvedInputArguments.put(inputArgumentDef.getKey(),attributeEvaluator.resolveValue(event.getMessage()));
        }

        try
        {
            AttributeEvaluator inputEvaluator = new AttributeEvaluator(getInput());

            inputEvaluator.initialize(expressionManager);

            // The input comes from the input expression and is then normalised: a stream reader
            // becomes a String and null becomes NullPayload.
            Object inputObject = inputEvaluator.resolveValue(event.getMessage());
            inputObject =transformInputIfRequired(inputObject);

            Object dmResult= module.transform(event,inputObject, resolvedInputArguments, stream, pipeSize);

            dmResult = transformOutputIfRequired(event, dmResult);

            // A target writes the result elsewhere and leaves the payload unchanged; otherwise the
            // payload is replaced.
            if (hasTargetDefined())
            {
                muleContext.getExpressionManager().enrich(target, event, dmResult);
            }
            else
            {
                event.getMessage().setPayload(dmResult);
            }

            // Content type and encoding describe the new payload, so they are applied only when
            // the payload was replaced. Empty values from the module leave the message's existing
            // settings alone.
            if(!hasTargetDefined()){
                String outputContentType = module.getOutputContentType();
                if(!StringUtils.isEmpty(outputContentType)){
                    event.getMessage().setOutboundProperty(CONTENT_TYPE, outputContentType);
                }

                String outputEncoding = module.getOutputEncoding();
                if(!StringUtils.isEmpty(outputEncoding)){
                    event.getMessage().setEncoding(outputEncoding);
                }
            }

            return event;
        }
        catch (DataMapperExecutionException e)
        {
            // Execution failures get their own exception type, while creation failures are
            // reported as a plain MessagingException.
            throw new DataMapperMessageExecutionException(event,e);
        }
        catch (DataMapperCreationException e)
        {
           throw new MessagingException(event, e);
        }

    }

    private Object transformOutputIfRequired(MuleEvent event, Object dmResult) throws TransformerException
    {
        // Conversion happens only when a return class was configured and the result's type is not
        // already compatible with it. For example, a String result with returnClass naming a type
        // a String is not compatible with needs a registered transformer from String to that type,
        // or a TransformerException is thrown. The event's encoding is handed to the transformer.
        if(returnClassType!=null){
            DataType source = DataTypeFactory.createFromObject(dmResult);
            DataType<?> resultType = DataTypeFactory.create(returnClassType);
            if (!resultType.isCompatibleWith(source))
            {
                Transformer transformer = muleContext.getRegistry().lookupTransformer(source, resultType);
                if (transformer == null)
                {
                    throw new TransformerException(CoreMessages.noTransformerFoundForMessage(source, resultType));
                }
                else
                {
                    dmResult = transformer.transform(dmResult, event.getEncoding());
                }

            }
        }
        return dmResult;
    }

    private Object transformInputIfRequired(Object inputObject) throws RegistrationException, DefaultMuleException, TransformerException
    {
        // A stream reader is serialised through the registered XmlToOutputHandler and then turned
        // into a String with ObjectToString; other non-null values pass through unchanged.
        if(inputObject instanceof XMLStreamReader){
            //Convert the stream reader to a String
            XmlToOutputHandler xmlToOutputHandler = (XmlToOutputHandler) muleContext.getRegistry().lookupObject(XmlToOutputHandler.class);
            if(xmlToOutputHandler ==null){
                throw new DefaultMuleException("Missing transformer XmlToOutputHandler");
            }
            Object transform = xmlToOutputHandler.transform(inputObject);
            inputObject = new ObjectToString().transform(transform);
        }else if(inputObject==null){
            //Replace null with NullPayload
            return NullPayload.getInstance();
        }
        return inputObject;
    }

    private boolean hasTargetDefined()
    {
        // Treats an empty target and the literal #[payload] alike, so both take the
        // payload-replacing path in process.
        return !StringUtils.isEmpty(target) && !isPayloadExpression(target);
    }

    private boolean isPayloadExpression(String target)
    {
        return "#[payload]".equals(target);
    }

    public void setMuleContext(MuleContext context)
    {
        muleContext = context;
        // The context is forwarded so the module works with the same MuleContext as this
        // processor.
        module.setMuleContext(context);
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }


    public Map<String, String> getInputArguments()
    {
        return inputArguments;
    }

    public void setInputArguments(Map<String, String> inputArguments)
    {
        this.inputArguments = inputArguments;
    }

    public DataMapperGraphConfig getConfig()
    {
        return config;
    }

    public void setConfig(DataMapperGraphConfig config)
    {
        this.config = config;
    }


    public String getInput()
    {
        return input;
    }

    public void setInput(String input)
    {
        this.input = input;
    }

    public boolean isStream()
    {
        return stream;
    }

    public void setStream(boolean stream)
    {
        this.stream = stream;
    }

    public int getPipeSize()
    {
        return pipeSize;
    }

    public void setPipeSize(int pipeSize)
    {
        this.pipeSize = pipeSize;
    }

    public String getReturnClass()
    {
        return returnClass;
    }

    public void setReturnClass(String returnClass)
    {
        this.returnClass = returnClass;
    }

    public void dispose()
    {
        if(module!=null){
            module.dispose();
        }
    }
}
