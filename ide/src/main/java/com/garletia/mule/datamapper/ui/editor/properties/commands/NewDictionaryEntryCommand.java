/*
 * An undoable command that adds a named dictionary entry through a metadata accessor.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;

import org.eclipse.gef.commands.Command;

public class NewDictionaryEntryCommand extends Command{

	private String name;
	private IMetadataAccessor<?> metadataAccessor;
	
	public NewDictionaryEntryCommand(IMetadataAccessor<?> metadataAccessor, String name){
		this.name = name;
		this.metadataAccessor = metadataAccessor;
	}
	
	@Override
	public void execute() {
		metadataAccessor.addDictionaryEntry(name);		
	}
	
	@Override
	public String getLabel() {
	    return "Creating "+ name + " dictionary entry.";
	}
	
	@Override
	public void undo() {
		// Undo removes the entry by the same name that execute added.
		metadataAccessor.removeDictionaryEntry(name);		
	}
	

}
