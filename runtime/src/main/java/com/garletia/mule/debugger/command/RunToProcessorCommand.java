package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.RunToProcessorDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.RunToProcessorResponse;
import com.garletia.mule.debugger.server.IExecutionManager;

/**
 * Continue with debugging executing until a given element inside the flow reach.
 *
 * Manages the {@link RunToProcessorDebuggerRequest} command
 *
 */
public class RunToProcessorCommand extends AbstractCommand<RunToProcessorDebuggerRequest> {

  @Override
  public IDebuggerResponse execute() {
    // The path is only read when an execution manager exists, and a missing manager still yields a
    // normal response.
    IExecutionManager muleExecutionManager = getDebuggerManager().getCurrentExecutionManager();
    if (muleExecutionManager != null)
      muleExecutionManager.runToLocation(getRequest().getMessageProcessorPath());
    return new RunToProcessorResponse();
  }

}
