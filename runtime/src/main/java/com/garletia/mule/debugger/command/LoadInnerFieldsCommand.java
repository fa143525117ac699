/*
 * Expands one node of a field tree in the client. It recovers the root object the path starts
 * from, walks the remaining path steps to the target object and returns a field definition of that
 * object. A root is either a processor parameter, named by the first path step under one of two
 * synthetic root expressions, or the result of evaluating the root expression against the current
 * event. A failure at any step becomes a script-exception response.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.builder.MuleMessageInfoBuilder;
import com.garletia.mule.debugger.builder.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.dto.FieldNode;
import com.garletia.mule.debugger.dto.FieldPath;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.request.LoadInnerFieldsRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.LoadInnerFieldsResponse;
import com.garletia.mule.debugger.response.ScriptExceptionResponse;
import com.garletia.mule.debugger.server.impl.FieldPathAccessor;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.metadata.TypedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadInnerFieldsCommand extends AbstractCommand<LoadInnerFieldsRequest>
{

    private static final Logger logger = LoggerFactory.getLogger(LoadInnerFieldsCommand.class);

    @Override
    public IDebuggerResponse execute()
    {
        // Path of the node being expanded, from its root expression down through its ordered
        // steps.
        FieldPath fieldPath = getRequest().getParentPath();
        MuleDebuggingContext debuggingMessage = getMuleDebuggingMessage();
        //This knows the expression that evaluates to the element this will be the root.
        String script = fieldPath.getRootExpression();
        try
        {
            logger.debug("Load Inner Fields From: {}", fieldPath);
            Object rootElement;
            List<FieldNode> orderedPathElements;
            Charset charset;

            // The two literals mark parameter roots; calling equals on the literal keeps a null
            // script from throwing here.
            if ("SYNTHETIC_OPERATION_ROOT".equals(script) || "SYNTHETIC_OPERATION_ERROR_ROOT".equals(script))
            {
                //Parameters are resolved from the processor parameters directly, so the first step of the path
                //names the parameter and is consumed here.
                FieldNode fieldNode = fieldPath.getOrderedPathElements().get(0);
                // If the lookup yields null, resolveValue throws a NullPointerException, which the
                // outer catch reports as a script exception.
                ProcessorParameterValue processorParameterValue = debuggingMessage.getParameters().get(fieldNode.getName());
                try
                {
                    rootElement = processorParameterValue.resolveValue();
                }

                catch (MuleRuntimeException exception)
                {
                    // A parameter that fails to resolve becomes the root itself, so its
                    // exception's fields are described instead of returning an error response.
                    rootElement = exception;
                }
                // Copied before removing, so the request's own path list is left intact. Example:
                // steps [param, a, b] become [a, b], walked from the resolved parameter value.
                orderedPathElements = new ArrayList<>(fieldPath.getOrderedPathElements());
                orderedPathElements.remove(0);
                // Parameter roots use the event's charset, while evaluated roots take theirs from
                // the evaluated data type.
                charset = debuggingMessage.getCharset();
            }
            else
            {
                //The query is on something different than method parameters, we'll have to reevaluate the whole path to access
                //to the root object and generate the relative expression to the root.
                TypedValue rootElementTyped = debuggingMessage.evaluateExpression(script);
                rootElement = rootElementTyped.getValue();
                // For evaluated roots every step of the path is walked from the evaluated value.
                orderedPathElements = fieldPath.getOrderedPathElements();
                charset = MuleMessageInfoBuilder.calculateCharset(rootElementTyped.getDataType());
            }

            return loadInnerFieldsFrom(fieldPath, rootElement, orderedPathElements, charset, script);
        }
        catch (Exception e)
        {
            logger.warn("Error while evaluating path" + fieldPath, e);
            return new ScriptExceptionResponse(new RemoteDebugException(e.getMessage(), e));
        }
    }

    private IDebuggerResponse loadInnerFieldsFrom(FieldPath fieldPath, Object rootElement,
            List<FieldNode> orderedPathElements, Charset rootElementCharset, String rootElementScript) throws
            IllegalAccessException
    {

        // Each walk gets a fresh iterator because walking consumes it; a shared iterator would
        // leave the second walk with no steps.
        Object result = FieldPathAccessor.get(orderedPathElements.iterator(), rootElement);
        // Builds the accessor expression for the target from the same steps, starting from the
        // root script.
        String dwAccessor = FieldPathAccessor.getDWAccessor(orderedPathElements.iterator(), rootElement, rootElementScript);
        String rootExpression = fieldPath.getRootExpression();

        ObjectFieldDefinition fieldDefinition;
        // The original FieldPath goes in as the path, including a parameter step that was consumed
        // above, together with the root expression and the root's charset.
        fieldDefinition = ObjectFieldDefinitionFactory.createFromObject(result, rootExpression, fieldPath, rootElementCharset,
                                                                        dwAccessor);
        return new LoadInnerFieldsResponse(fieldDefinition);
    }

}
