/*
 * An undoable command that sets the encoding on an object that has an encoding property. Undo sets
 * the encoding back to the previous value.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.editor.properties.IEncodingModel;
import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;

import org.eclipse.gef.commands.Command;

public class ChangeEncodingCommand extends Command {
	private IEncodingPropertyAware nodeInfo;
	private IEncodingModel newValue;
	private IEncodingModel oldValue;
	
	/**
	 * Both encoding models come from the caller; neither is read from nodeInfo.
	 */
	public ChangeEncodingCommand(IEncodingPropertyAware nodeInfo, IEncodingModel newValue, IEncodingModel oldValue) {
		this.nodeInfo = nodeInfo;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}
	
	@Override
	public void execute() {
		nodeInfo.setEncoding(newValue);
	}
	
	@Override
	public void undo() {
		// Undo restores the oldValue that was passed to the constructor.
		nodeInfo.setEncoding(oldValue);
	}
	
	@Override
	public String getLabel() {
		return "Encoding property changed.";
	}
}
