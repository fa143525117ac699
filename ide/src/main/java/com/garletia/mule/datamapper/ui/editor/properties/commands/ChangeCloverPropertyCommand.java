/*
 * An undoable command that sets one named property on an ETL component. Undo writes back the value
 * that the property held when the command was constructed.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.tordarel.gui.model.ETLComponent;

import org.eclipse.gef.commands.Command;

public class ChangeCloverPropertyCommand extends Command {
	private ETLComponent component;
	private String propertyName;
	private Object newValue;
	private Object oldValue;
	
	public ChangeCloverPropertyCommand(ETLComponent component, String propertyName, Object newValue) {
		this.component = component;
		this.propertyName = propertyName;
		this.newValue = newValue;
		// The old value is captured here, not in execute, so undo restores the value that existed
		// when the command was created.
		this.oldValue = component.getPropertyValue(propertyName);
	}
	
	@Override
	public void execute() {
		component.setPropertyValue(this.propertyName, this.newValue);
	}
	
	@Override
	public void undo() {
		component.setPropertyValue(this.propertyName, this.oldValue);
	}
}
