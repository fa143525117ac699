/*
 * Evaluates a client-supplied script while the flow is paused and wraps the outcome in a response
 * event. execute chooses how to evaluate from the debugger manager's current execution manager. If
 * that manager is a ScriptEvaluator, it evaluates the script itself; otherwise the expression runs
 * against the debugging context returned by getMuleDebuggingMessage. Both paths attach a snapshot
 * of the current message built by MuleMessageInfoBuilder. Any exception from either path is
 * returned as a ScriptExceptionResponse rather than thrown.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.ExecuteScriptResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.MuleMessageInfo;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.response.ScriptExceptionResponse;
import com.garletia.mule.debugger.response.ScriptResultInfo;
import com.garletia.mule.debugger.server.ExecutionManager;
import com.garletia.mule.debugger.server.MuleMessageInfoBuilder;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * Execute a script into the current debugged {@link MuleDebuggingContext}
 */
public class ExecuteScriptCommand extends AbstractCommand {

	/**
	 * Expression text as received. It is passed unchanged to the evaluator, and in evalScript it
	 * is also reused as the name, path and accessor of the result definition.
	 */
	private String script;

	public ExecuteScriptCommand(String script) {
		this.script = script;
	}

	@Override
	public IDebuggerServerEvent execute() {

		try {
			// The expression is evaluated against the debugging context only when the current
			// execution manager cannot evaluate scripts itself.

			ExecutionManager currentExecutionManager = getDebuggerManager().getCurrentExecutionManager();
			if	(currentExecutionManager instanceof ScriptEvaluator) {
				ScriptEvaluator scriptEvaluator = (ScriptEvaluator) currentExecutionManager;
				ScriptResultInfo resultInfo = evalScriptUsing(scriptEvaluator);

				return new ExecuteScriptResponse(resultInfo);
			}

			return new ExecuteScriptResponse(evalScript());
		} catch (Exception e) {
			return new ScriptExceptionResponse(new RemoteDebugException(e.getMessage(), e));
		}

	}

	/**
	 * Builds the message snapshot before running the evaluator. The class name, string form and
	 * mime type are left empty or null because the evaluator returns only an
	 * ObjectFieldDefinition.
	 */
	private ScriptResultInfo evalScriptUsing(ScriptEvaluator scriptEvaluator) {

		MuleDebuggingContext debuggingMessage = getMuleDebuggingMessage();

		MuleMessageInfo fromMuleMessage = MuleMessageInfoBuilder.create(debuggingMessage);
		ObjectFieldDefinition objectFieldDefinition = scriptEvaluator.eval(script);

		return new ScriptResultInfo(fromMuleMessage, objectFieldDefinition, "", "", null);

	}

	private ScriptResultInfo evalScript() {
		MuleDebuggingContext debuggingMessage = getMuleDebuggingMessage();

		TypedValue result = debuggingMessage.evaluateExpression(script);
		Object resultValue = result.getValue();
		// A null result has no class, so Object is reported instead; the definition is still built
		// from the null value itself.
		Class<?> resultValueClass = resultValue == null ? Object.class : resultValue.getClass();
		ObjectFieldDefinition fromObject = ObjectFieldDefinitionFactory.createFromObject(resultValue, script, script, debuggingMessage.getCharset(), script);
		MuleMessageInfoBuilder.addMimeTypeToDefinition(result, fromObject);
		MediaType resultMediaType = result.getDataType().getMediaType();
		// The mime type is rebuilt from primary type and subtype only, so media type parameters
		// are dropped. For example, application/json with a charset parameter is sent as
		// application/json.
		return new ScriptResultInfo(MuleMessageInfoBuilder.create(debuggingMessage), fromObject, String.valueOf(resultValueClass),
																																	String.valueOf(result),
																																	resultMediaType.getPrimaryType() + "/" + resultMediaType.getSubType());
	}

}
