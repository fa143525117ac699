/*
 * Provides a menu action that moves a metadata field one position later among its parent's fields,
 * through an undoable index command. Whether the action is enabled is decided once, when it is
 * constructed. run looks up the field's index again, because the order may have changed since
 * then.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.SetFieldIndexCommand;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Move Metadata field action
 * 
 *
 */
public class MoveMetadataFieldDownAction extends Action {

	private FieldMetadata field;

	private EventBus bus;

	private CommandStack stack;

	/**
	 * Constructor
	 * 
	 * @param field to move
	 * @param bus
	 * @param stack
	 */
	public MoveMetadataFieldDownAction(FieldMetadata field,EventBus bus, CommandStack stack) {
		this.field = field;
		this.bus = bus;
		this.stack = stack;
		setText("Move Field Down");//$NON-NLS-1$
		setToolTipText("Move Field Down");//$NON-NLS-1$
		setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/move_down_16x16.gif"));//$NON-NLS-1$

		// With three fields, the one at index 2 equals size minus 1, so it is already last and the
		// action is disabled.
		List<FieldMetadata> fields = TreeMetadataUtils.getFields(field.getParentMetadata());
		int fieldIndex = fields.indexOf(field);
		if (fieldIndex == fields.size()-1) {
			setEnabled(false);
		}
	}

	/**
	 * Move field down
	 */
	@Override
	public void run() {
		// The position is read again here because other moves may have happened after the menu was
		// built.
		List<FieldMetadata> fields = TreeMetadataUtils.getFields(field.getParentMetadata());
		int fieldIndex = fields.indexOf(field);
		if (fieldIndex == fields.size()-1) {
			return;
		}
		// A field at index 0 becomes SetFieldIndexCommand(1, ...).
		stack.execute(new SetFieldIndexCommand(fieldIndex + 1, field, bus));
	}
}
