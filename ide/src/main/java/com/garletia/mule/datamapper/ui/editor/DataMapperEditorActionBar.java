/*
 * Adds undo and redo buttons to the editor toolbar and points them at the command stack of
 * whichever DataMapperEditorPart becomes active.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.garletia.mule.datamapper.ui.actions.RedoAction;
import com.garletia.mule.datamapper.ui.actions.UndoAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorActionBarContributor;

public class DataMapperEditorActionBar extends EditorActionBarContributor {
	
	private UndoAction undoAction;
	private RedoAction redoAction;

	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
		undoAction = new UndoAction();
		redoAction = new RedoAction();
		toolBarManager.add(undoAction);
		toolBarManager.add(redoAction);
	}
	
	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		// Both actions share the editor's stack; the cast requires a DataMapperEditorPart, and
		// contributeToToolBar must already have created the actions.
		this.undoAction.setStack(((DataMapperEditorPart)targetEditor).getCommandStack());
		this.redoAction.setStack(((DataMapperEditorPart)targetEditor).getCommandStack());
	}

}
