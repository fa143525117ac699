/*
 * JFace action that opens a dialog for creating a new input argument. It starts disabled and waits
 * for ON_INPUT_ARGUMENTS_LOADED on the event bus. When that event arrives, it enables itself only
 * for a non-null accessor and keeps that accessor. run then passes the bus and the kept accessor
 * to an InputArgumentEditorPresenter shown inside an editor dialog.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IInputArgumentListener;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddInputArgumentAction extends Action {

	private EventBus bus;

	/**
	 * Holds the last accessor delivered by ON_INPUT_ARGUMENTS_LOADED; it is null until that event
	 * fires, or whenever the event carries null.
	 */
	private IInputArgumentsAccessor inputArgumentAccessor;

	public AddInputArgumentAction(EventBus bus) {
		this.bus = bus;
		setText("Add Input argument");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		// Two separate listeners react to the same event: this one sets enablement and the second
		// stores the accessor. A null accessor therefore disables the action and also clears the
		// stored one.
		bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENTS_LOADED,
				new IInputArgumentListener() {

					@Override
					public void onInputArgumentLoaded(
							IInputArgumentsAccessor arguments) {
						setEnabled(arguments != null);
					}
				});

		bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENTS_LOADED,
				new IInputArgumentListener() {

					@Override
					public void onInputArgumentLoaded(
							IInputArgumentsAccessor inputArgument) {
						setInputArgumentAccessor(inputArgument);
					}
				});
		setEnabled(false);
	}

	@Override
	public void run() {
		EditorDialogPanel<InputArgumentEditor> createEditorDialog = new WidgetUtils()
				.createEditorDialog(
						InputArgumentEditor.class,
						new InputArgumentEditorPresenter(bus,
								getInputArgumentAccessor()),
						"New input argument",
						"Fill properties to create input argument");
		createEditorDialog.open();
	}

	public void setInputArgumentAccessor(
			IInputArgumentsAccessor inputArgumentAccessor) {
		this.inputArgumentAccessor = inputArgumentAccessor;
	}

	public IInputArgumentsAccessor getInputArgumentAccessor() {
		return inputArgumentAccessor;
	}
}
