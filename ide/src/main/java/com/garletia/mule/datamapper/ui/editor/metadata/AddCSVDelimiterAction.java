/*
 * A toolbar action that asks the user for a custom CSV delimiter in a dialog. When the user
 * confirms, it wraps the text in a delimiter policy and fires a DelimiterAddedEvent on the bus.
 * The action changes no model itself; the new delimiter is only announced through the bus.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;
import com.garletia.mule.datamapper.ui.graph.impl.DelimiterPolicy;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddCSVDelimiterAction extends Action {
	public static final String ADD_CUSTOM_DELIMITER = "Add Custom Delimiter";


	private EventBus bus;


	public AddCSVDelimiterAction(EventBus bus) {
		super(ADD_CUSTOM_DELIMITER);
		this.bus = bus;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}

	@Override
	public void run() {
		CSVDelimiterCreationDialog editorDialog = new CSVDelimiterCreationDialog(Display.getCurrent().getActiveShell());
		int open = editorDialog.open();
		// Cancelling the dialog fires no event.
		if (open == Dialog.OK) {
			doAddDelimiter(editorDialog.getDelimiter());
		}
	}

	private void doAddDelimiter(String delimiter) {
		ICSVFormatProperties.IDelimiterPolicy newDelimiter = DelimiterPolicy.createDelimiterPolicy(delimiter);
		bus.fireEvent(new DelimiterAddedEvent(newDelimiter));
	}
}
