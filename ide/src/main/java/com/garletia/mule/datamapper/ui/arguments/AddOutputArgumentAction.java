/*
 * JFace action that opens a dialog for creating an output argument, handing the command stack,
 * event bus and current output accessor to an OutputArgumentEditorPresenter. One constructor takes
 * the accessor directly and leaves the action enabled. The other starts disabled and waits for
 * ON_OPEN_DATAMAPPER_FLOW; it then takes the accessor from the opened flow and enables the action
 * only when RuntimeFeaturesSupports reports output-argument support for that flow.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.RuntimeFeaturesSupports;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddOutputArgumentAction extends Action {

	private EventBus bus;

	/**
	 * Either fixed by the three-argument constructor or replaced each time a flow is opened; with
	 * the two-argument constructor it stays null until the first flow opens.
	 */
	private IOutputArgumentsAccessor outputArgumentAccessor;

	private CommandStack stack;

	public AddOutputArgumentAction(CommandStack stack, EventBus bus,
			IOutputArgumentsAccessor outputArgumentAccessor) {
		this.stack = stack;
		this.bus = bus;
		this.outputArgumentAccessor = outputArgumentAccessor;
		setText("Add Output argument");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}

	public AddOutputArgumentAction(CommandStack stack, EventBus bus) {
		this.stack = stack;
		this.bus = bus;

		setText("Add Output argument");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		setEnabled(false);
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {

					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						// The accessor is replaced even when the flow does not support output
						// arguments, but in that case the action is also disabled.
						outputArgumentAccessor = flow
								.getOutputArgumentAccessor();
						setEnabled(new RuntimeFeaturesSupports(flow)
								.getSupportOutputArguments());
					}
				});
	}

	@Override
	public void run() {
		EditorDialogPanel<OutputArgumentEditor> createEditorDialog = new WidgetUtils()
				.createEditorDialog(
						OutputArgumentEditor.class,
						new OutputArgumentEditorPresenter(stack, bus,
								outputArgumentAccessor),
						"New output argument",
						"Fill properties to create output argument");
		createEditorDialog.open();
	}

}
