/*
 * Dialog editor presenter that also holds a root tree metadata element, which implementations use
 * to fill the editor and to return the saved tree.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;

import org.eclipse.swt.widgets.Composite;

public interface ITreeMetadataEditorPresenter<T extends Composite> extends IDialogEditorPresenter<T> {

	void setRoot(TreeMetadataElement root);

	TreeMetadataElement getRoot();

}
