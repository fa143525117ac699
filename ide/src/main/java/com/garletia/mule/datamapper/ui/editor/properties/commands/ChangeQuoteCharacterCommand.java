/*
 * An undoable command that sets the quote character on a node that has that property.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.IQuoteCharacterPropertyAware;

import org.eclipse.gef.commands.Command;

public class ChangeQuoteCharacterCommand extends Command {
	private IQuoteCharacterPropertyAware nodeInfo;
	private String newValue;
    private String oldValue;
    
	public ChangeQuoteCharacterCommand(IQuoteCharacterPropertyAware nodeInfo, String newValue) {
	    this.nodeInfo = nodeInfo;
	    this.newValue = newValue;
	    // The existing quote character is captured at construction; undo writes back that value.
	    this.oldValue = nodeInfo.getQuoteCharacter();
	}
	
	@Override
	public void execute() {
	    nodeInfo.setQuoteCharacter(newValue);
	}
	
	@Override
	public String getLabel() {
	    return "Change quote character from :" + newValue+" to "+oldValue;
	}
	
	@Override
	public void undo() {
	    nodeInfo.setQuoteCharacter(this.oldValue);
	}
}
