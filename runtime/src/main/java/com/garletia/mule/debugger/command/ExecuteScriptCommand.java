/*
 * Evaluates a client expression against the current debugging event. It returns a field definition
 * of the result, the result's class, a text form of the typed value, its media type and a snapshot
 * of the message info. Any exception during evaluation or description becomes a script-exception
 * response instead of being thrown.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.builder.MuleMessageInfoBuilder;
import com.garletia.mule.debugger.builder.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.dto.ScriptResultInfo;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.request.ExecuteScriptRequest;
import com.garletia.mule.debugger.response.ExecuteScriptResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.ScriptExceptionResponse;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

public class ExecuteScriptCommand extends AbstractCommand<ExecuteScriptRequest>
{

    /**
     * Text form used for null results; the value slot receives "null" and the second slot receives
     * the data type.
     */
    private static final String MESSAGE = "TypedValue[value: '%s', dataType: '%s']";

    @Override
    public IDebuggerResponse execute()
    {
        try
        {
            ScriptResultInfo scriptEvaluationInfo = evalScript();
            return new ExecuteScriptResponse(scriptEvaluationInfo);
        }
        catch (Exception e)
        {
            // Wrapped so the client receives both the message and the cause.
            return new ScriptExceptionResponse(new RemoteDebugException(e.getMessage(), e));
        }
    }

    private ScriptResultInfo evalScript()
    {
        String script = getRequest().getScript();
        MuleDebuggingContext debuggingMessage = getMuleDebuggingMessage();
        TypedValue result = debuggingMessage.evaluateExpression(script);
        final Object resultValue = result.getValue();
        Class<?> resultValueClass;
        if (resultValue == null)
        {
            // A null result has no runtime class, so Object.class is reported, which
            // String.valueOf renders as "class java.lang.Object".
            resultValueClass = Object.class;
        }
        else
        {
            resultValueClass = resultValue.getClass();
        }

        // The script itself serves as the name, the path and the accessor expression of the root
        // field.
        final ObjectFieldDefinition fromObject = ObjectFieldDefinitionFactory.createFromObject(resultValue,
                                                                                               script,
                                                                                               script,
                                                                                               debuggingMessage.getCharset(),
                                                                                               script);
        MuleMessageInfoBuilder.addMimeTypeToDefinition(result, fromObject);
        //For a null value the typed value is not converted with toString, its text is built here instead
        String typedValueString;
        MediaType resultMediaType = result.getDataType().getMediaType();
        if (resultValue != null)
        {
            // A non-null result uses the TypedValue's own toString.
            typedValueString = String.valueOf(result);
        }
        else
        {
            // For a null result this gives "TypedValue[value: 'null', dataType: '...']" with the
            // data type's text in the second slot.
            typedValueString = String.format(MESSAGE, "null", result.getDataType());
        }

        // Only the primary type and the subtype are sent, so a media type such as application/json
        // with a charset parameter reaches the client as "application/json".
        return new ScriptResultInfo(MuleMessageInfoBuilder.create(debuggingMessage), fromObject,
                String.valueOf(resultValueClass),
                typedValueString,
                resultMediaType.getPrimaryType() + "/" + resultMediaType.getSubType());
    }
}
