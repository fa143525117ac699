/*
 * JFace action bound to one existing input argument; running it opens the input argument editor
 * dialog, driven by an EditInputArgumentEditorPresenter for that argument. It has no enablement
 * logic, so it stays enabled from construction. The edit itself is carried out by the presenter
 * through bus events.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditInputArgumentAction extends Action {

	private EventBus bus;

	private InputArgument argumentElement;

	public EditInputArgumentAction(EventBus bus, InputArgument argumentElement) {
		this.bus = bus;
		this.argumentElement = argumentElement;
		setText("Edit input argument");
		// The icon is loaded by path through DataMapperImages instead of from the workbench shared
		// images.
		setImageDescriptor(DataMapperImages.get().getImageDescriptor(
				"/icons/edit.gif"));
	}

	@Override
	public void run() {
		EditorDialogPanel<InputArgumentEditor> createEditorDialog = new WidgetUtils()
				.createEditorDialog(InputArgumentEditor.class,
						new EditInputArgumentEditorPresenter(bus,
								argumentElement), "Edit input argument",
						"Fill properties to create input argument");
		createEditorDialog.open();
	}

}
