/*
 * Undoable command that sets an error policy and max error count together; the previous pair is
 * read from the target when the command is built and written back on undo.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.garletia.mule.datamapper.ui.graph.IErrorPolicyAware;

import org.eclipse.gef.commands.Command;

public class ChangeErrorPolicyCommand extends Command {
	private IErrorPolicyAware info;
	private ErrorPolicy newErrorPolicy;
	private int newMaxErrorCount;
	private ErrorPolicy oldErrorPolicy;
	private int oldMaxErrorCount;

	public ChangeErrorPolicyCommand(IErrorPolicyAware info, ErrorPolicy selectedPolicy, int selectedMaxErrorCount) {
		this.info = info;
		this.newErrorPolicy = selectedPolicy;
		this.newMaxErrorCount = selectedMaxErrorCount;
		// The old values are read here and not during execute, so undo restores the state from
		// when the command was built.
		this.oldErrorPolicy = info.getErrorPolicy();
		this.oldMaxErrorCount = info.getMaxErrorCount();
	}
	
	public void execute() {
		this.info.setErrorPolicy(newErrorPolicy);
		// the max error count only applies to the controlled policy
		if (newErrorPolicy == ErrorPolicy.CONTROLLED)
			this.info.setMaxErrorCount(this.newMaxErrorCount);
		else
			this.info.setMaxErrorCount(0);
	}
	
	public void undo() {
		this.info.setErrorPolicy(oldErrorPolicy);
		this.info.setMaxErrorCount(oldMaxErrorCount);
	}
}
