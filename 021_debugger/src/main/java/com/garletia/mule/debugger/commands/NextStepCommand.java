package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.NextStepResponse;
import com.garletia.mule.debugger.server.ExecutionManager;

/**
 * Command to give instruction to move next step on the execution process based on the current debugged {@link ExecutionManager}
 */
public class NextStepCommand extends AbstractCommand {

	@Override
	public IDebuggerServerEvent execute() {
		ExecutionManager currentExecutionManager = getDebuggerManager().getCurrentExecutionManager();
		// With no current execution manager nothing happens, but a step response is still
		// returned.
		if (currentExecutionManager != null) {
			currentExecutionManager.nextStep();
		}
		return new NextStepResponse();
	}
}
