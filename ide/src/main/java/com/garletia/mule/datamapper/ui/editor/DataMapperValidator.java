/*
 * Re-validates a data mapping flow in a background job whenever the bus reports that the flow was
 * opened, that its mapping code changed, or that a metadata field was edited, added or removed.
 * The open event has to arrive first, since it sets the flow that every later run validates. Each
 * run writes problem markers through DataMapperMarkers and then fires the message list back on the
 * bus from the UI thread, where DataMapperEditorPart updates its title icon.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAddMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IMappingCodeChangedListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.ValidatedDataMapperFlowEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.core.utils.JobUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class DataMapperValidator {
	private static final String DATA_MAPPER_VALIDATOR_JOB_NAME = "Data Mapper Validator";
	private EventBus bus;
	private IDataMapperFlow flow;
	private DataMapperMarkers handler;
	private Job job;

	public DataMapperValidator(EventBus bus) {
		this.bus = bus;
		init();
	}

	private void init() {
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {
					// Stores the newly opened flow before validating so the job reads that flow.
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						setFlow(flow);
						doValidate();
					};
				}, Integer.MAX_VALUE);
		bus.registerListener(DataMapperEventTypes.ON_MAPPING_CODE_CHANGED,
				new IMappingCodeChangedListener() {
					public void onMappingCodeModified(
							IMetadataAssociation association) {
						doValidate();
					};
				}, Integer.MAX_VALUE);
		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_EDITED,
				new IEditMetadataFieldListener() {

					@Override
					public void editMetadataField(FieldMetadata field,
							String oldName, IMetadataType oldType) {
						doValidate();
					}
				}, Integer.MAX_VALUE);
		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_ADDED,
				new IAddMetadataFieldListener() {

					@Override
					public void addMetadataField(FieldMetadata field) {
						doValidate();
					}
				}, Integer.MAX_VALUE);
		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_REMOVED,
				new IRemoveMetadataFieldListener() {

					@Override
					public void removeMetadataField(FieldMetadata field) {
						doValidate();
					}
				}, Integer.MAX_VALUE);

	}

	public void setFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}

	public IDataMapperFlow getFlow() {
		return this.flow;
	}

	/**
	 * A single Job is created lazily and reused, so later changes reschedule the same job instead
	 * of starting parallel ones; scheduling it while it runs queues one more run after the current
	 * one.
	 */
	private void doValidate() {
		if (job == null) {
			job = new Job(DATA_MAPPER_VALIDATOR_JOB_NAME) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// A fresh marker handler is built on each run for whatever flow is current at
					// that moment.
					handler = new DataMapperMarkers(getFlow());
					final List<ValidationMessage> messages = flow
							.validate(flow.getMuleProject());
					handler.handle(messages);
					// fire the validation result in the UI thread
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							bus.fireEvent(new ValidatedDataMapperFlowEvent(
									messages));
						}
					});
					return Status.OK_STATUS;
				}
			};
			// Marked as not user-initiated, so the workbench shows no progress dialog for it.
			job.setUser(false);
		}
		JobUtils.waitUntillValidationJobEnds(DATA_MAPPER_VALIDATOR_JOB_NAME,
				new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						job.schedule();
						return null;
					}
				});
	}

}
