package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.ResumeEvent;
import com.garletia.mule.debugger.server.ExecutionManager;

/**
 * Command to give instruction to continue running on the execution process based on the current debugged {@link ExecutionManager}
 */
public class ResumeCommand extends AbstractCommand {

	@Override
	public IDebuggerServerEvent execute() {
		ExecutionManager currentExecutionManager = getDebuggerManager().getCurrentExecutionManager();
		// With no current execution manager nothing resumes, but a resume event is still returned.
		if (currentExecutionManager != null) {
			currentExecutionManager.resume();
		}
		return new ResumeEvent();
	}
}
