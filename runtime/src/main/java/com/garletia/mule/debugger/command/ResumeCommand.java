/*
 * Handles a resume request by asking the execution manager of the current debugging session to
 * resume, then replies with a resume response.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.ResumeDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.ResumeResponse;
import com.garletia.mule.debugger.server.IExecutionManager;

/**
 * Resumes debugging execution.
 *
 * Manages the {@link ResumeDebuggerRequest} command
 *
 */
public class ResumeCommand extends AbstractCommand<ResumeDebuggerRequest> {

  @Override
  public IDebuggerResponse execute() {
    IExecutionManager muleExecutionManager = getDebuggerManager().getCurrentExecutionManager();
    // When no session is current the resume is skipped, yet a response is still returned.
    if (muleExecutionManager != null)
      muleExecutionManager.resume();
    return new ResumeResponse();
  }

}
