/*
 * Edits a fixed-width tree metadata field through a dialog. On confirmation it executes one
 * EditTreeMetadataFieldCommand on the command stack, built from the values the presenter
 * collected.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeFixedWidthMetadataFieldEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeFixedWidthMetadataFieldEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.EditTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import javax.xml.namespace.QName;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditTreeFixedWidthMetadataFieldAction extends Action {

	private CommandStack stack;
	private FieldMetadata field;
	private EventBus bus;

	public EditTreeFixedWidthMetadataFieldAction(EventBus bus, CommandStack stack, FieldMetadata metadata) {
		super("Edit Field");
		this.bus = bus;
		this.stack = stack;
		this.field = metadata;
		this.setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
	}

	@Override
	public void run() {
		// The presenter wraps the field being edited and is read back after the dialog closes.
		TreeFixedWidthMetadataFieldEditorPresenter presenter = new TreeFixedWidthMetadataFieldEditorPresenter(field);
		WidgetUtils widgetUtils = new WidgetUtils();
		EditorDialogPanel<TreeFixedWidthMetadataFieldEditor> createEditorDialog = widgetUtils
			.<TreeFixedWidthMetadataFieldEditor, TreeFixedWidthMetadataFieldEditorPresenter> createEditorDialog(
				TreeFixedWidthMetadataFieldEditor.class, presenter, "Edit attribute", "Edit attribute properties");
		int open = createEditorDialog.open();
		// Cancel leaves the field and the stack untouched.
		if (open == Dialog.OK) {
			String name = presenter.getName();
			IMetadataType type = presenter.getType();
			String fieldWidth = presenter.getWidth();
			// The format is always FIXED_WIDTH here, and the width string is passed alongside
			// length and scale. The name becomes a QName with no namespace URI, and the command
			// also gets the original field and the bus.
			stack.execute(new EditTreeMetadataFieldCommand(new QName(name), MappingFormat.FIXED_WIDTH, type, presenter
				.getFormat(), fieldWidth, presenter.getLength(), presenter.getScale(), field, bus));
		}
	}

}
