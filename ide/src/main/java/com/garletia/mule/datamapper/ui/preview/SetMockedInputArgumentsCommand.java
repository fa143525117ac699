/*
 * Undoable editor command that replaces the preview data accessor's mocked input arguments and
 * restores the previous map on undo.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.graph.IPreviewDataAccessor;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Set mocked input arguments from old map to new map.
 * 
 */
public class SetMockedInputArgumentsCommand extends Command {

	private Map<String, String> arguments;
	private Map<String, String> oldArguments;
	
	private IPreviewDataAccessor dataAccessor;
	
	public SetMockedInputArgumentsCommand(IPreviewDataAccessor dataAccessor, Map<String, String> arguments) {
		this.dataAccessor = dataAccessor;
		this.arguments = arguments;
		// Captured at construction, not at execute, so undo restores the arguments present when
		// the command was created.
		this.oldArguments = dataAccessor.getMockedInputArguments();
	}
	
	@Override
	public void execute() {
		this.dataAccessor.setMockedInputArguments(arguments);
	}
	
	@Override
	public void undo() {
		this.dataAccessor.setMockedInputArguments(oldArguments);
	}
}
