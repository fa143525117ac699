package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.RunToProcessorResponse;
import com.garletia.mule.debugger.server.ExecutionManager;

/**
 * Command that requests to resume the execution of a current debugged flow on the {@link ExecutionManager}
 * and stop the execution on the specified processorPath
 */
public class RunToProcessorCommand extends AbstractCommand {

	private String processorPath;

	public RunToProcessorCommand(String processorPath) {
		this.processorPath = processorPath;
	}

	@Override
	public IDebuggerServerEvent execute() {
		ExecutionManager currentExecutionManager = getDebuggerManager().getCurrentExecutionManager();
		// With no current execution manager nothing runs, but a run-to-processor response is still
		// returned; the path is passed on unchecked.
		if (currentExecutionManager != null) {
			currentExecutionManager.runToLocation(processorPath);
		}
		return new RunToProcessorResponse();
	}
}
