/*
 * Enabled-flag contract that EnableDisableAction reads and flips.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

public interface IEnabledAware 
{

	public void setEnabled(boolean enable);
	public boolean isEnabled();
}
