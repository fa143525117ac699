/*
 * Wraps a ScriptResultInfo and forwards it to the callback's onScriptEvaluation.
 * getScriptEvaluationInfo exposes the same object to callers that read it without a callback.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.dto.ScriptResultInfo;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class ExecuteScriptResponse extends AbstractDebuggerResponse
{

    private static final long serialVersionUID = 2054906590353417656L;
    /**
     * Stored as passed; callCallback and the getter both hand out this same reference.
     */
    private final ScriptResultInfo scriptEvaluationInfo;

    public ExecuteScriptResponse(ScriptResultInfo scriptEvaluationInfo)
    {
        this.scriptEvaluationInfo = scriptEvaluationInfo;
    }

    public ScriptResultInfo getScriptEvaluationInfo()
    {
        return this.scriptEvaluationInfo;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onScriptEvaluation(this.scriptEvaluationInfo);
    }

}
