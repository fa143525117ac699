/*
 * Provides a menu action that moves a metadata field one position earlier among its parent's
 * fields, through an undoable index command on the shared stack. Whether the action is enabled is
 * decided when it is constructed, from the field's current index. run computes that index again
 * before acting.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.SetFieldIndexCommand;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Move Up Metadata field Action
 * 
 *
 */
public class MoveMetadataFieldUpAction extends Action {

	private FieldMetadata field;

	private EventBus bus;

	private CommandStack stack;

	/**
	 * Constructor
	 * 
	 * @param field
	 * @param bus
	 * @param stack
	 */
	public MoveMetadataFieldUpAction(FieldMetadata field,EventBus bus, CommandStack stack) {
		this.field = field;
		this.bus = bus;
		this.stack = stack;
		setText("Move Field Up");//$NON-NLS-1$
		setToolTipText("Move Field Up");//$NON-NLS-1$
		setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/move_up_16x16.gif"));//$NON-NLS-1$
		// This image is shown instead of the move-up icon while the action is disabled.
		setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_BACK_DISABLED));


		// Only the first field, at index 0, has nowhere to move up, so it alone disables the
		// action.
		List<FieldMetadata> fields = TreeMetadataUtils.getFields(field.getParentMetadata());
		int fieldIndex = fields.indexOf(field);
		if (fieldIndex == 0) {
			setEnabled(false);
		}
	}

	/**
	 * Move field up
	 */
	@Override
	public void run() {
		// The index is taken again at run time, since the list may have been reordered after
		// construction.
		List<FieldMetadata> fields = TreeMetadataUtils.getFields(field.getParentMetadata());
		int fieldIndex = fields.indexOf(field);
		if (fieldIndex == 0) {
			return;
		}
		// A field at index 2 becomes SetFieldIndexCommand(1, ...).
		stack.execute(new SetFieldIndexCommand(fieldIndex - 1, field, bus));
	}
}
