/*
 * An undoable command that switches the quote-strings flag on a node.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.QuotePropertyAware;

import org.eclipse.gef.commands.Command;

public class ChangeQuoteStringsCommand extends Command {
	private QuotePropertyAware nodeInfo;
	private boolean newValue;
    private boolean oldValue;
    
	public ChangeQuoteStringsCommand(QuotePropertyAware nodeInfo, boolean newValue) {
	    this.nodeInfo = nodeInfo;
	    this.newValue = newValue;
	    // The prior flag is read at construction, so undo returns to the value the node had when
	    // the command was built.
	    this.oldValue = nodeInfo.isQuoteString();
	}
	
	@Override
	public void execute() {
	    nodeInfo.setQuoteString(newValue);
	}
	
	@Override
	public String getLabel() {
	    return "Change quote string from :" + newValue+" to "+oldValue;
	}
	
	@Override
	public void undo() {
	    nodeInfo.setQuoteString(this.oldValue);
	}
}
