package com.garletia.mule.datamapper.ui;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Base interface for all in-place editors
 *
 */
public interface IDialogEditorPresenter<T extends Composite> extends IPresenter<T> {
	
    /**
     * Returns the validation errors; an empty list presumably means the save went through.
     */
    List<ErrorMessage> onSave();
	
	/**
	 * Returns whether the cancel is allowed.
	 */
	boolean onCancel();
}
