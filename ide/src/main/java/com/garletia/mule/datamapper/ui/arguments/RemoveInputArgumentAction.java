/*
 * Menu action that removes an input argument only when the mapping's script does not use it. It
 * then announces the removal on the event bus; otherwise it shows an error dialog.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.editor.event.RemoveInputArgumentEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveInputArgumentAction extends Action {

	private EventBus bus;
	private InputArgument inputArgument;
	private IMetadataAssociation currentMapping;

	public RemoveInputArgumentAction(EventBus bus, InputArgument inputArgument, IMetadataAssociation mapping) {
		this.bus = bus;
		this.inputArgument = inputArgument;
		this.currentMapping = mapping;
		setText("Remove input argument");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_DELETE));
	}

	@Override
	public void run() {

		// Asks the mapping's script analyzer by argument name, so usage is judged when the action
		// runs, not when it was built.
		boolean isAssigned = currentMapping.getScriptAnalyzer().isInputArgumentUsed(inputArgument.getName());

		if (!isAssigned) {
			bus.fireEvent(new RemoveInputArgumentEvent(inputArgument));
		} else {
			// Removal is refused and no event is fired. The dialog takes the current display's
			// active shell, so run belongs on the UI thread.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Can not remove InputArgument",
					"InputArgument '" + inputArgument.getName() + "' can not be removed as is being used.");
		}
	}
}
