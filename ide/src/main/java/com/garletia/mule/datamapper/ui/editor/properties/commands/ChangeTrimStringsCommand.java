/*
 * An undoable command that switches string trimming on or off for a node.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.ITrimPropertyAware;

import org.eclipse.gef.commands.Command;

public class ChangeTrimStringsCommand extends Command {
	private ITrimPropertyAware nodeInfo;
	private boolean newValue;
    private boolean oldValue;
    
	public ChangeTrimStringsCommand(ITrimPropertyAware nodeInfo, boolean newValue) {
	    this.nodeInfo = nodeInfo;
	    this.newValue = newValue;
	    // The current trim flag is read before any change is made, so undo can restore it.
	    this.oldValue = nodeInfo.isTrim();
	}
	
	@Override
	public void execute() {
	    nodeInfo.setTrim(newValue);
	}
	
	@Override
	public String getLabel() {
	    return "Change trim string from :" + newValue+" to "+oldValue;
	}
	
	@Override
	public void undo() {
	    nodeInfo.setTrim(this.oldValue);
	}
}
