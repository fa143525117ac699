/*
 * An undoable command that sets the print-headers flag on a node that has that property.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.PrintHeadersPropertyAware;

import org.eclipse.gef.commands.Command;

public class ChangePrintHeadersCommand extends Command {
	private PrintHeadersPropertyAware nodeInfo;
	private boolean newValue;
    private boolean oldValue;
    
	public ChangePrintHeadersCommand(PrintHeadersPropertyAware nodeInfo, boolean newValue) {
	    this.nodeInfo = nodeInfo;
	    this.newValue = newValue;
	    // The current flag is read here, before execute runs, so that undo can put it back.
	    this.oldValue = nodeInfo.isPrintHeaders();
	}
	
	@Override
	public void execute() {
	    nodeInfo.setPrintHeaders(newValue);
	}
	
	@Override
	public String getLabel() {
	    return "Change print headers from :" + newValue+" to "+oldValue;
	}
	
	@Override
	public void undo() {
	    nodeInfo.setPrintHeaders(this.oldValue);
	}
}
