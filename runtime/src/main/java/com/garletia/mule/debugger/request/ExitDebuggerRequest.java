/*
 * An EXIT request with no payload; only its operation and the parent's state identify it.
 */
package com.garletia.mule.debugger.request;

public class ExitDebuggerRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = -3044446453501046851L;

  public ExitDebuggerRequest() {}

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.EXIT;
  }

}
