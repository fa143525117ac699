/*
 * An action that opens a dialog for a new fixed-width field and, on confirmation, runs an
 * AddMetadataFieldCommand with the entered name, type and width. The command is executed through
 * the shared GEF CommandStack, so the addition takes part in the editor's undo and redo.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.AddFixedWidthMetadataElementEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.AddFixedWidthMetadataElementPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddFixedWidthMetadataFieldAction extends Action {
	
	private CommandStack stack;
	private GraphMetadata metadata;
	private EventBus bus;
	
	/**
	 * The image is the workbench's shared "add" icon, matching the other add-field actions.
	 */
	public AddFixedWidthMetadataFieldAction(EventBus bus, CommandStack stack, MappingFormat metadataFormat, GraphMetadata metadata) {
		super("Add Field");
		this.bus = bus;
		this.stack = stack;
		this.metadata = metadata;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}
	
	@Override
	public void run() {
		AddFixedWidthMetadataElementPresenter<AddFixedWidthMetadataElementEditor> presenter = new AddFixedWidthMetadataElementPresenter<AddFixedWidthMetadataElementEditor>(metadata);
		EditorDialogPanel<AddFixedWidthMetadataElementEditor> createEditorDialog = new WidgetUtils().createEditorDialog(AddFixedWidthMetadataElementEditor.class, presenter, "New attribute", "Fill properties to create attribute");
		int open = createEditorDialog.open();
		// 0 means the dialog was confirmed; a cancelled dialog adds nothing.
		if (open == 0) {
			String name = presenter.getNewElement().getName();
			IMetadataType type = presenter.getNewElement().getType();
			// The width is passed in its string form, so a width of 12 reaches the command as
			// "12".
			AddMetadataFieldCommand addTreeMetadataFieldCommand = new AddMetadataFieldCommand(name, type, presenter.getNewElement().getWidth().toString(), metadata, bus);
			// Running the command through the stack, rather than executing it directly, lets the
			// user undo the addition.
			stack.execute(addTreeMetadataFieldCommand);
		}
	}

}
