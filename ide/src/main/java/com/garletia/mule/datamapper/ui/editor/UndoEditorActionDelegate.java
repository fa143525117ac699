/*
 * Runs undo on the command stack of the active data mapping editor part; when a different kind of
 * editor becomes active, the stack of the last DataMapperEditorPart is kept.
 */
package com.garletia.mule.datamapper.ui.editor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionDelegate;

public class UndoEditorActionDelegate extends ActionDelegate implements IEditorActionDelegate {
	
	private CommandStack commandStack;

	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof DataMapperEditorPart) {
			commandStack = ((DataMapperEditorPart)targetEditor).getCommandStack();
		}
	}
	
	@Override
	public void run(IAction action) {
		commandStack.undo();
	}
}
