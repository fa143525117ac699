/*
 * Undoable editor command that sets the preview test file path on the data accessor, mirrors it
 * into a text widget, and restores the earlier path on undo.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.graph.IPreviewDataAccessor;

import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

public class SetTextFilePathCommand extends Command {

	private String path;
	private String oldPath;
	private Text field;
	
	private IPreviewDataAccessor dataAccessor;
	
	public SetTextFilePathCommand(IPreviewDataAccessor dataAccessor, String path, Text field) {
		this.dataAccessor = dataAccessor;
		this.path = path;
		this.field = field;
		// Read when the command is built, so undo returns to that path.
		this.oldPath = dataAccessor.getTestFilePath();
	}
	
	@Override
	public void execute() {
		this.dataAccessor.setTestFilePath(path);
		
		if (!this.field.isDisposed())
			this.field.setText(path);
	}
	
	@Override
	public void undo() {
		this.dataAccessor.setTestFilePath(oldPath);
		
		if (!this.field.isDisposed())
			this.field.setText(oldPath);
	}
}
