/*
 * An undoable command that sets the data source on a format's properties object; undo sets it
 * back.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;

import org.eclipse.gef.commands.Command;

public class ChangeDatasourceCommand extends Command {
	private IMappingFormatProperties nodeInfo;
	private String newValue;
    private String oldValue;
    
	/**
	 * The caller supplies the old value; it is not read from nodeInfo. Undo therefore restores
	 * exactly what was passed in.
	 */
	public ChangeDatasourceCommand(IMappingFormatProperties nodeInfo, String newValue,String oldValue) {
	    this.nodeInfo = nodeInfo;
	    this.newValue = newValue;
	    this.oldValue = oldValue;
	}
	
	@Override
	public void execute() {
	    nodeInfo.setDatasource(newValue);
	}
	
	@Override
	public String getLabel() {
	    // The label embeds both values, for example "Change data source value from : 'a' to 'b".
	    return "Change data source value from : '" + oldValue+"' to '"+newValue;

	}
	
	@Override
	public void undo() {
	    nodeInfo.setDatasource(oldValue);
	}
}
