/*
 * Holds the script text of an EXECUTE_SCRIPT request. The text is stored as given, with no
 * parsing, trimming or null check here.
 */
package com.garletia.mule.debugger.request;

import java.util.Objects;

public class ExecuteScriptRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = -5015109903174022709L;

  private final String script;

  public ExecuteScriptRequest(String script) {
    this.script = script;
  }
  
  @Override
  public DebugOperation getOperation() {
    return DebugOperation.EXECUTE_SCRIPT;
  }

  public String getScript() {
    return script;
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ExecuteScriptRequest that = (ExecuteScriptRequest) o;
        // Scripts are compared by content, so a null script equals only another null script.
        return Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), script);
    }
}
