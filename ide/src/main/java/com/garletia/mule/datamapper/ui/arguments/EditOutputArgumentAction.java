/*
 * JFace action tied to one existing output argument that opens the output argument editor dialog
 * with an EditOutputArgumentEditorPresenter. It passes the command stack, event bus and accessor
 * through to the presenter, which performs the edit as an undoable command. The action itself
 * changes nothing and has no enablement logic.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditOutputArgumentAction extends Action {

	private EventBus bus;

	private OutputArgument argumentElement;

	private CommandStack stack;

	/**
	 * The accessor from which the presenter's commands remove the old argument and to which they
	 * add the replacement.
	 */
	private IOutputArgumentsAccessor accessor;

	public EditOutputArgumentAction(CommandStack stack, EventBus bus,
			IOutputArgumentsAccessor accessor, OutputArgument argumentElement) {
		this.stack = stack;
		this.bus = bus;
		this.accessor = accessor;
		this.argumentElement = argumentElement;
		setText("Edit output argument");
		setImageDescriptor(DataMapperImages.get().getImageDescriptor(
				"/icons/edit.gif"));
	}

	@Override
	public void run() {

		EditorDialogPanel<OutputArgumentEditor> createEditorDialog = new WidgetUtils()
				.createEditorDialog(OutputArgumentEditor.class,
						new EditOutputArgumentEditorPresenter(stack, bus,
								accessor, argumentElement),
						"Edit output argument",
						"Fill properties to create output argument");
		createEditorDialog.open();
	}

}
