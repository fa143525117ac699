/*
 * Presenter for the fixed-width field editor. handle stores the editor, runs the base setup, shows
 * the field's size in the width box and lets only digits be typed there. onSave runs the base
 * save, then checks the width box: an empty box yields one error in place of the base errors, and
 * otherwise the text is kept for getWidth. handle must run before onSave, which reads the stored
 * editor.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public class TreeFixedWidthMetadataFieldEditorPresenter extends
		TreeMetadataFieldEditorPresenter<TreeFixedWidthMetadataFieldEditor> {

	private static final Pattern FULL_PATTERN = Pattern.compile("[0-9]*");

	private TreeFixedWidthMetadataFieldEditor editor;

	private String width;

	public TreeFixedWidthMetadataFieldEditorPresenter(FieldMetadata field) {
		super(field, MappingFormat.FIXED_WIDTH);
	}

	@Override
	public void handle(TreeFixedWidthMetadataFieldEditor editor) {
		setEditor(editor);
		super.handle(editor);
		editor.getWidthText().setText(getField().getSize().toString());	
		// e.text is the text being inserted, so only that insertion is checked; deletions arrive
		// as empty text and are allowed. Pasting "12a" is rejected because matches needs the whole
		// insert to be digits.
		editor.getWidthText().addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				e.doit = e.text.isEmpty() || FULL_PATTERN.matcher(e.text).matches();
			}
		});
	}
	
	@Override
	public List<ErrorMessage> onSave() {
		List<ErrorMessage> onSave = super.onSave();
		String widthValue = editor.getWidthText().getText();
		if (widthValue.isEmpty())
		{
			// Returned in place of the base errors, so any errors from super.onSave are not
			// reported in this case.
			return Arrays.asList(new ErrorMessage("Width property can not be empty"));
		}
		width = editor.getWidthText().getText();		
		return onSave;
	}

	public void setEditor(TreeFixedWidthMetadataFieldEditor editor) {
		this.editor = editor;
	}

	public TreeFixedWidthMetadataFieldEditor getEditor() {
		return editor;
	}

	/**
	 * Null until an onSave call has found a non-empty width.
	 */
	public String getWidth() {
		return width;
	}

}
