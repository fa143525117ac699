/*
 * An undoable command that sets the spreadsheet format on a set of spreadsheet output properties.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.IXlsOutputProperties;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.spreadsheet.SpreadsheetUtils.SpreadsheetFormat;

public class ChangeXlsOutputPropertiesCommand extends Command {
	private SpreadsheetFormat format;
	private SpreadsheetFormat oldFormat;
	private IXlsOutputProperties outputProperties;
	
	public ChangeXlsOutputPropertiesCommand(SpreadsheetFormat format, IXlsOutputProperties outputProperties) {
		this.format = format;
		this.outputProperties = outputProperties;
		// The current format is read here, so undo restores the format that was in place when the
		// command was created.
		this.oldFormat = outputProperties.getFormat();
	}
	
	@Override
	public void execute() {
		outputProperties.setFormat(format);		
	}
	
	@Override
	public void undo() {
		outputProperties.setFormat(oldFormat);
	}
	
}
