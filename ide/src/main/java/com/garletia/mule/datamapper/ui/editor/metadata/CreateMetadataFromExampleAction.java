/*
 * Lets the user rebuild one side's metadata from a sample that is described in a dialog. The flow
 * reference arrives over the event bus when a data mapper flow opens. run then reads the format of
 * the side picked by the accessor selector and opens a title-area dialog holding that format's
 * properties panel. On OK it generates metadata from the panel and applies it as a tree or flat
 * reload command on the shared command stack, then refills the panel from the flow's stored
 * properties.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ReloadFlatMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ReloadMetadataCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFactoryAccessor;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFormatPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.IMuleProjectAccessor;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.model.MuleProjectKind;
import org.mule.tooling.utils.eventbus.EventBus;

public class CreateMetadataFromExampleAction extends Action {
	private EventBus bus;
	/**
	 * Null until the first ON_OPEN_DATAMAPPER_FLOW event arrives. run, reloadMetadata and the
	 * accessors built here all read it through getFlow, so a flow must have been opened first.
	 */
	private IDataMapperFlow dmFlow;
	private IMetadataAccesorSelector accessorSelector;
	private CommandStack stack;

	public CreateMetadataFromExampleAction(final EventBus bus,
			final IMetadataAccesorSelector accessorSelector,
			final CommandStack stack) {
		this.stack = stack;
		setAccessorSelector(accessorSelector);
		this.bus = bus;
		// The listener only stores the flow and leaves the enabled state unchanged.
		this.bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {
					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						dmFlow = flow;
					}
				});
		setText("Re-Create Metadata");
		setImageDescriptor(DataMapperImages.get().getImageDescriptor(
				"icons/create_from_file_16.png"));

	}

	@Override
	public void run() {
		// Format and role are read once, before the dialog opens, so the dialog and its OK handler
		// both work on the side selected at this moment.
		final IMappingFormat format = getMetadataAccessor().getFormat();
		final MetadataType role = getAccessorSelector().getMetadataType();
		// Display.getCurrent returns null off the SWT UI thread, so run must be called on that
		// thread for the active shell lookup to work.
		TitleAreaDialog titleAreaDialog = new TitleAreaDialog(Display
				.getCurrent().getActiveShell()) {
			@Override
			protected Control createDialogArea(Composite parent) {
				setTitle(new StringBuilder().append("Re-Create Metadata ")
						.append(format.getLabel()).toString());
				setMessage("Fill in the required properties ");
				// Stored in the action's field, so okPressed and reloadMetadata reach the same
				// panel instance.
				metadataPropertiesPanel = format.getFactory()
						.createWizardMetadataEditor(parent, SWT.NONE,
								getMetadataFactoryAccessor(),
								getMuleProjectAccessor(), role);
				// The cast assumes the factory's panel is also an SWT Composite; any other
				// implementation throws ClassCastException here.
				Composite editor = (Composite) metadataPropertiesPanel;
				editor.setLayoutData(new GridData(GridData.FILL_BOTH));
				return super.createDialogArea(parent);
			}

			@Override
			protected void okPressed() {
				// When the panel is incomplete, OK does nothing and the dialog stays open.
				if (metadataPropertiesPanel.isComplete()) {
					try {
						reloadMetadata(metadataPropertiesPanel, role, format);
						// super.okPressed closes the dialog and is reached only when
						// reloadMetadata returns normally. If it throws, the error is shown and
						// logged and the dialog stays open.
						super.okPressed();
					} catch (Exception e) {
						WidgetUtils
								.showException(
										"Could not Create Metadata.",
										"There was an error while trying to generate metadata from provided files.\n Please Check: \n•"
												+ " The file you provided is wellformed.\n•"
												+ " Maybe Special characters are corrupting the file. \n•"
												+ " If using groovy script, check your script is valid.",
										e);
						Activator.logError("Could not Create Metadata.", e);
					}
				}
			}

		};
		titleAreaDialog.open();
	}

	private IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor() {
		return getAccessorSelector().getMetadataAccesor(getFlow());
	}

	/**
	 * Assigned by createDialogArea each time run opens a dialog, so it holds the panel of the
	 * latest dialog.
	 */
	private IMetadataFormatPropertiesPanel metadataPropertiesPanel;

	/**
	 * Failures inside either branch are caught and shown here, so they do not reach okPressed.
	 * reloadProperties runs after either outcome.
	 */
	private void reloadMetadata(IMetadataFormatPropertiesPanel metadata,
			MetadataType role, IMappingFormat format) {
		// A format whose supports report tree support gets a ReloadMetadataCommand; any other
		// format gets a ReloadFlatMetadataCommand. Both commands receive the generated list, the
		// flow, the selector and the bus.
		boolean supportTreeFormat = format.getFactory()
				.createMappingFormatSupports().supportTreeFormat();
		if (supportTreeFormat) {
			try {
				List<GraphMetadata> generateMetadata = metadata
						.generateMetadata(new NullProgressMonitor());
				ReloadMetadataCommand reloadMetadataCommand = new ReloadMetadataCommand(
						generateMetadata, getFlow(), accessorSelector, bus);
				stack.execute(reloadMetadataCommand);
			} catch (Exception e) {
				WidgetUtils
						.showException("Problem",
								"And exception occured when trying to create the metadata.",
								e);
			}
		} else {
			try {
				List<GraphMetadata> generateMetadata = metadata
						.generateMetadata(new NullProgressMonitor());
				ReloadFlatMetadataCommand reloadFlatMetadata = new ReloadFlatMetadataCommand(
						generateMetadata, getFlow(), getAccessorSelector(), getBus());
				stack.execute(reloadFlatMetadata);
			} catch (Exception e) {
				WidgetUtils
						.showException("Problem",
								"And exception occured when trying to create the metadata.",
								e);
			}
		}
		reloadProperties(role, metadata);
	}

	/**
	 * Returns a new accessor that looks the flow up on each call, so the factory comes from
	 * whichever flow is current at that time.
	 */
	public IMetadataFactoryAccessor getMetadataFactoryAccessor() {
		return new IMetadataFactoryAccessor() {
			@Override
			public IMappingFormatMetadataFactory getMetadataFactory() {
				return getFlow().getMetadataFactory();
			}
		};
	}

	public IMuleProjectAccessor getMuleProjectAccessor() {
		return new IMuleProjectAccessor() {
			@Override
			public void setMuleProject(IMuleProject project) {
			}

			@Override
			public IMuleApplicationProject getMuleProject() {
				// The cast assumes that adapting the flow's project to the application kind yields
				// an IMuleApplicationProject.
				return (IMuleApplicationProject) MuleProjectKind.APPLICATION
						.adapt(getFlow().getMuleProject());
			}

			@Override
			public IDataMapperFlow createDataMapperFlow() {
				return null;
			}
		};
	}

	private void reloadProperties(MetadataType role,
			IMetadataFormatPropertiesPanel propertiesPanel) {
		// Input refreshes the reader properties from the input metadata, and Output refreshes the
		// writer properties from the output metadata. Any other role leaves the panel unchanged,
		// since the switch has no default.
		switch (role) {
		case Input:
			propertiesPanel.setReaderProperties(getFlow().getInputMetadata()
					.getMappingFormatProperties());
			break;
		case Output:
			propertiesPanel.setWriterProperties(getFlow().getOutputMetadata()
					.getMappingFormatProperties());
		}
	}


	public void setBus(EventBus bus) {
		this.bus = bus;
	}

	public EventBus getBus() {
		return bus;
	}

	public void setFlow(IDataMapperFlow flow) {
		this.dmFlow = flow;
	}

	public IDataMapperFlow getFlow() {
		return dmFlow;
	}

	public void setAccessorSelector(IMetadataAccesorSelector accessorSelector) {
		this.accessorSelector = accessorSelector;
	}

	public IMetadataAccesorSelector getAccessorSelector() {
		return accessorSelector;
	}
}
