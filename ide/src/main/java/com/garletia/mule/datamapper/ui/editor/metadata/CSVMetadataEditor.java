/*
 * Lays out a CSV metadata form on a three-column grid: a labelled name field spanning two columns,
 * then a delimiter row and a 300 pixel high tree editor for the fields, each spanning all three.
 * The delimiter getter and setter pass straight through to the CSVDelimitersEditor, so the form
 * keeps no delimiter state of its own.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties.IDelimiterPolicy;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CSVMetadataEditor extends Composite {
	private Text nameField;
	private CSVDelimitersEditor delimitersEditor;
	private TreeMetadataEditor editor;

	public CSVMetadataEditor(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(3, false));
		createControl(this);
	}

	protected void createControl(Composite parent) {
		WidgetUtils widgetUtils = new WidgetUtils();
		nameField = widgetUtils.createComponentWithLabel(Text.class, parent, "Name");

		GridData nameLayoutData = new GridData(GridData.FILL_BOTH);
		nameLayoutData.horizontalSpan = 2;
		nameField.setLayoutData(nameLayoutData);
		delimitersEditor = new CSVDelimitersEditor(this);
		GridData delimiterLayoutData = new GridData(GridData.FILL_BOTH);
		delimiterLayoutData.horizontalSpan = 3;
		delimitersEditor.setLayoutData(delimiterLayoutData);
		// parent is this composite here, because the constructor calls createControl(this), so the
		// tree editor joins the same grid.
		editor = new TreeMetadataEditor(parent, SWT.NONE);
		GridData editorLayoutData = new GridData(GridData.FILL_BOTH);
		editorLayoutData.horizontalSpan = 3;
		editorLayoutData.heightHint = 300;
		editor.setLayoutData(editorLayoutData);
	}

	public Text getNameField() {
		return nameField;
	}

	public TreeMetadataEditor getEditor() {
		return editor;
	}

	public void setSelectedDelimiter(IDelimiterPolicy delimiter) {
		delimitersEditor.setSelectedDelimiter(delimiter);
	}

	public IDelimiterPolicy getSelectedDelimiter() {
		return delimitersEditor.getSelectedDelimiter();
	}

}
