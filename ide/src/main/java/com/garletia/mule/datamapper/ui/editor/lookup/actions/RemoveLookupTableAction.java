/*
 * Deletes one lookup table from the flow after the user confirms. On OK it runs a
 * RemoveLookupCommand through the GEF command stack, so both the removal and its event can be
 * undone from the stack. On cancel nothing changes.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.actions;

import com.garletia.mule.datamapper.ui.editor.lookup.commands.RemoveLookupCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveLookupTableAction extends Action {
	private ILookupTable table;
	private IDataMapperFlow flow;
	private CommandStack commandStack;
	private EventBus bus;

	public RemoveLookupTableAction(ILookupTable table, IDataMapperFlow flow, CommandStack commandStack, EventBus bus) {
		this.table = table;
		this.flow = flow;
		this.commandStack = commandStack;
		this.bus = bus;
		this.setText("Remove lookup table");
		this.setToolTipText("Remove lookup table");
		// Uses the workbench's shared delete icon, so there is no icon file of its own to load.
		this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	public void run() {
		// Display.getCurrent returns null off the UI thread, so run must be called on the SWT UI
		// thread.
		if (MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), "Delete selected Lookup Table", "Are you sure you want to delete the selected lookup table?")) {
			commandStack.execute(new RemoveLookupCommand(flow, table, bus));
		}
	}
}
