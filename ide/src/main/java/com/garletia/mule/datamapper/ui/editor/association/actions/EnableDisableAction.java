/*
 * Radio-style toggle that flips the enabled flag of an IEnabledAware target, then matches its
 * checked state and icon to the new flag. When the target is enabled, the tooltip offers to show
 * unrelated elements; otherwise it offers to hide them.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.action.Action;

public class EnableDisableAction extends Action {

	private IEnabledAware toEnable;

	public EnableDisableAction(IEnabledAware toEnable) {
		super("",Action.AS_RADIO_BUTTON);
		this.toEnable = toEnable;
		updateIcon();
	}

	protected void updateIcon() {
		if (toEnable.isEnabled()) {
			setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/show-unrelated-elements-16x16-1.png"));
			setToolTipText("Show unrelated elements");
		} else {
			setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/hide-unrelated-elements-16x16-1.png"));
			setToolTipText("Hide unrelated elements");
		}
	}
	
	@Override
	public void run() {
		this.toEnable.setEnabled(!this.toEnable.isEnabled());
		// The checked state is read back from the target after the flip, so it reflects whatever
		// the target actually stored.
		setChecked( toEnable.isEnabled());
		updateIcon();
	}

}
