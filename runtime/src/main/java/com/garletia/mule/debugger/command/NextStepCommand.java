/*
 * Handles a next-step request by taking the execution manager of the current debugging session
 * from the debugger manager and asking it to advance one step, then replies with a next-step
 * response.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.NextStepRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.NextStepResponse;
import com.garletia.mule.debugger.server.IExecutionManager;

/**
 * Continues with the next step on debugging.
 *
 */
public class NextStepCommand extends AbstractCommand<NextStepRequest> {

  @Override
  public IDebuggerResponse execute() {
    IExecutionManager muleExecutionManager = getDebuggerManager().getCurrentExecutionManager();
    // With no current execution manager nothing is stepped, but the client still gets a response.
    if (muleExecutionManager != null)
      muleExecutionManager.nextStep();
    return new NextStepResponse();
  }

}
