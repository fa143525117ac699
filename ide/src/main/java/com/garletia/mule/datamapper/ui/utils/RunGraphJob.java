/*
 * Runs a graph launch as an Eclipse background job: once scheduled, run is called on a worker
 * thread, which hands the graph file and execution configuration to the launcher.
 */
package com.garletia.mule.datamapper.ui.utils;

import com.garletia.mule.datamapper.ui.graph.service.DataMapperExecutionConfiguration;
import com.garletia.mule.datamapper.ui.graph.service.GraphLauncher;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RunGraphJob extends Job {

	private IFile graphFile;
	private DataMapperExecutionConfiguration advice;
	private GraphLauncher launcher;

	/**
	 * Constructs a new RunGraphJob
	 *
	 * @param graphFile the graph file to execute
	 * @param advice the advice for graph execution
	 */
	public RunGraphJob(IFile graphFile, DataMapperExecutionConfiguration advice, GraphLauncher launcher) {
		// The graph file must be non-null, since its name labels the job.
		super("Running graph " + graphFile.getName());
		this.graphFile = graphFile;
		this.advice = advice;
		this.launcher = launcher;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Launching " + graphFile.getName(), IProgressMonitor.UNKNOWN);
		launcher.launch(graphFile, advice);
		// OK is returned once launch comes back; only an exception from launch ends the job
		// otherwise.
		return Status.OK_STATUS;
	}
}
