/*
 * An undoable command that sets how many rows to ignore on a node that has that property.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.RowsToIgnorePropertyAware;

import org.eclipse.gef.commands.Command;

public class ChangeRowsToIgnoreCommand extends Command{
private RowsToIgnorePropertyAware nodeInfo;
	
	private int newValue;
	
	private int oldValue; 

	/**
	 * The old count is supplied by the caller, not read from nodeInfo; undo restores that supplied
	 * number.
	 */
	public ChangeRowsToIgnoreCommand(RowsToIgnorePropertyAware nodeInfo, int newValue, int oldValue) {
		this.nodeInfo = nodeInfo;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}

	@Override
	public void execute() {
		nodeInfo.setRowsToIgnore(newValue);
	}
	
	@Override
	public String getLabel() {
	    return "Change rows to ignore from :" + newValue+" to "+oldValue;
	}
	
	@Override
	public void undo() {
		nodeInfo.setRowsToIgnore(this.oldValue);
	}
}
