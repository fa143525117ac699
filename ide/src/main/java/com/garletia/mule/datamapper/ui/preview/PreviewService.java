/*
 * Reruns the data mapper flow in the background to refresh the preview. When a flow is opened it
 * cancels any previous job, builds a new RunGraphJob for that flow's file with one shared
 * configuration and launcher, and arranges for the launcher's preview-executed event to be fired
 * on the bus when the job ends with OK status. schedule then starts the job after opening or
 * saving, when the update-on-save preference is set and the preview test file exists.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.ISavedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.service.DataMapperExecutionConfiguration;
import com.garletia.mule.datamapper.ui.graph.service.impl.SingleGraphLauncher;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.RunGraphJob;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Run the data mapper flow if new process has been saved.
 * 
 */
public class PreviewService {
	private RunGraphJob runJob;
	private IDataMapperFlow dmflow;
	private EventBus bus;
	
	public PreviewService( EventBus bus) {
		this.bus = bus;
		// Created once and reused by every job built for later opened flows.
		final DataMapperExecutionConfiguration configuration = new DataMapperExecutionConfigurationImpl(bus);
		final SingleGraphLauncher launcher = new SingleGraphLauncher();
		this.bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			@Override
			public void onOpenDataMapperFlow(final IDataMapperFlow flow) {
				dmflow = flow;
				if (runJob != null) {
					runJob.cancel();
				}
				runJob = new RunGraphJob(flow.getFile(), configuration, launcher);
				runJob.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						 // This is an identity comparison: only a result that is the
						 // Status.OK_STATUS instance fires the event, so cancelled or failed runs
						 // publish nothing.
						 if (event.getResult() == Status.OK_STATUS) {
							 bus.fireEvent(launcher.getPreviewExecutedEvent());
						 }
					}
				});
				if(DataMapperPreferences.getDefault().getUpdatePreviewOnSave()) {
					PreviewService.this.schedule();
				}
			}
		}, Integer.MAX_VALUE); // we need to trigger as soon as possible
		
		this.bus.registerListener(DataMapperEventTypes.ON_SAVED_DATAMAPPER_FLOW, new ISavedDataMapperFlowListener() {
			@Override
			public void onSavingDataMapperFlow(IDataMapperFlow flow) {
			}
			
			@Override
			public void onSavedDataMapperFlow(IDataMapperFlow flow) {
				if(DataMapperPreferences.getDefault().getUpdatePreviewOnSave()) {
					PreviewService.this.schedule();
				}
			}
		});
	}
	
	/**
	 * Relies on runJob having been built by the open-flow listener, which sets it together with
	 * dmflow. The test path is stored relative and is resolved against the flow's project before
	 * the existence check.
	 */
	public void schedule() {
		// if no test file specified or not existing, do not schedule the job
		if (dmflow != null && dmflow.getPreviewDataAccessor() != null) {
			String relativeTestFilePath = dmflow.getPreviewDataAccessor().getTestFilePath();
			IProject project = dmflow.getMuleProject().getJavaProject().getProject();
			String testFilePath = FilePathUtils.toAbsolutePath(relativeTestFilePath, project);
			
			if (!StringUtils.isEmpty(testFilePath) && new File(testFilePath).exists()) {
				runJob.schedule();
			}
		}
	}
}
