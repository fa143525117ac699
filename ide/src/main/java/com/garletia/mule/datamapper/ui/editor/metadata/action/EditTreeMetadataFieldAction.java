/*
 * Edits a tree metadata field of the given mapping format through a dialog, executing one
 * EditTreeMetadataFieldCommand when the user confirms.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataFieldEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataFieldEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.EditTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import javax.xml.namespace.QName;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditTreeMetadataFieldAction extends Action {

	private CommandStack stack;
	private FieldMetadata field;
	private EventBus bus;
	/**
	 * Passed both to the presenter and to the command, so the edit keeps the field's mapping
	 * format.
	 */
	private final IMappingFormat format;

	public EditTreeMetadataFieldAction(EventBus bus, CommandStack stack, FieldMetadata field, IMappingFormat format) {
		super("Edit Field");
		this.bus = bus;
		this.stack = stack;
		this.field = field;
		this.format = format;
		this.setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
	}

	@Override
	public void run() {
		TreeMetadataFieldEditorPresenter<TreeMetadataFieldEditor> presenter = new TreeMetadataFieldEditorPresenter<TreeMetadataFieldEditor>(field, format);
		WidgetUtils widgetUtils = new WidgetUtils();
		EditorDialogPanel<TreeMetadataFieldEditor> createEditorDialog = 
				widgetUtils.createEditorDialog(TreeMetadataFieldEditor.class, presenter, "Edit attribute", "Edit attribute properties");
		int open = createEditorDialog.open();
		// A cancelled dialog executes nothing.
		if (open == Dialog.OK){
			String name = presenter.getName();
			IMetadataType type = presenter.getType();
			// Unlike the fixed-width action, no width argument is given. The name is wrapped as a
			// QName without a namespace URI. The presenter's type, format, length and scale go
			// into the command together with the original field and the bus.
			stack.execute(new EditTreeMetadataFieldCommand(new QName(name), format, type, presenter.getFormat(), presenter.getLength(), presenter.getScale(), field, bus));
		}
	}

}
