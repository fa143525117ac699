/*
 * An undoable command that replaces the delimiter policy on a CSV format's properties. Both the
 * new policy and the previous one are given to the constructor.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties.IDelimiterPolicy;

import org.eclipse.gef.commands.Command;

public class ChangeDelimiterCommand extends Command {
	private ICSVFormatProperties csvInfo;
	private IDelimiterPolicy delimiterPolicy;
	private IDelimiterPolicy oldValue;
	
	/**
	 * oldValue comes from the caller rather than from csvInfo.
	 */
	public ChangeDelimiterCommand(ICSVFormatProperties csvInfo, 
	        IDelimiterPolicy delimiterPolicy, IDelimiterPolicy oldValue) {
		this.csvInfo = csvInfo;
		this.delimiterPolicy = delimiterPolicy;
		this.oldValue = oldValue;
	}
	
	@Override
	public void execute() {
		csvInfo.setDelimiterPolicy(this.delimiterPolicy);
	}
	
	@Override
	public void undo() {
	    // Undo restores whatever oldValue was passed in, which may differ from the policy that was
	    // current when execute ran.
	    csvInfo.setDelimiterPolicy(this.oldValue);
	}
	
	@Override
	public String getLabel() {
		return "Delimiter value changed";
	}
}
