/*
 * Lays out a metadata editor in two columns: a Name text field on the first row and a
 * FixedWidthTreeMetadataEditor filling the width below it. The getters expose both widgets so that
 * a presenter can read and fill them.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FixedWidthMetadataEditor extends Composite {

	 private Text nameField;
	 private FixedWidthTreeMetadataEditor editor;

	 public FixedWidthMetadataEditor(Composite parent, int style) {
		  super(parent, style);
		  setLayout(new GridLayout(2, false));
		  createControl(this);
	 }

	 protected void createControl(Composite parent) {
		  WidgetUtils widgetUtils = new WidgetUtils();
		  nameField = widgetUtils.createComponentWithLabel(Text.class, parent, "Name");
		  editor = new FixedWidthTreeMetadataEditor(parent, SWT.NONE);
		  GridData editorLayoutData = new GridData(GridData.FILL_BOTH);
		  editorLayoutData.horizontalSpan = 2;
		  editorLayoutData.heightHint = 300;
		  // The tree spans both grid columns and asks for 300 pixels of height, while
		  // GridData.FILL_BOTH lets it take up any spare space.
		  editor.setLayoutData(editorLayoutData);
	 }

	 public Text getNameField() {
		  return nameField;
	 }

	 public FixedWidthTreeMetadataEditor getEditor() {
		  return editor;
	 }

}
