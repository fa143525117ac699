/*
 * Field editor for fixed-width tree metadata that adds a bordered "Width" text to the inherited
 * property editors; callers read it through getWidthText.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TreeFixedWidthMetadataFieldEditor extends TreeMetadataFieldEditor {

	private Text width;

	public TreeFixedWidthMetadataFieldEditor(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void createPropertiesEditor(Composite parent, WidgetUtils widgetUtils) {
	    // Created before the inherited widgets, so it comes first among the parent's children.
	    width =  widgetUtils.createComponentWithLabel(Text.class, parent, "Width", SWT.BORDER);
		super.createPropertiesEditor(parent, widgetUtils);
	}

	public Text getWidthText() {
		return width;
	}

}
