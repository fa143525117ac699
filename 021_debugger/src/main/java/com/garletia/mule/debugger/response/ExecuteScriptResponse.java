/*
 * Wraps the result of a script evaluation and delivers it to the callback's onScriptEvaluation.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class ExecuteScriptResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 2054906590353417656L;
    private ScriptResultInfo scriptEvaluationInfo;

    public ExecuteScriptResponse(ScriptResultInfo scriptEvaluationInfo) {
        this.scriptEvaluationInfo = scriptEvaluationInfo;
    }

    /**
     * Gives direct access to the same result object that callCallback delivers.
     */
    public ScriptResultInfo getScriptEvaluationInfo() {
        return scriptEvaluationInfo;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onScriptEvaluation(scriptEvaluationInfo);
    }

}
