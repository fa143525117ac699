/*
 * Adds a Width text field to the flat metadata element editor, for fixed-width attributes.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AddFixedWidthMetadataElementEditor extends AddFlatMetadataElementEditor {
	private Text widthText;

	public AddFixedWidthMetadataElementEditor(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void addFormatControl(Composite parent, WidgetUtils widgetUtils) {
		// Width is added to the parent grid before the base Format container, so it appears above
		// it. This override runs from the superclass constructor, and widthText has no
		// initializer, so the value set here is kept.
		this.widthText = widgetUtils.createComponentWithLabel(Text.class, parent, "Width");
		super.addFormatControl(parent, widgetUtils);
	}

	public Text getWidthText() {
		return widthText;
	}

}
