/*
 * Builds a small SWT form for entering an XML namespace. The composite gets a two-column
 * GridLayout, and createControl fills it through WidgetUtils with one bordered Text for the prefix
 * and one for the namespace. NewXMLNameSpacePresenter reads both inputs through the getters when
 * the dialog is saved.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewXMLNameSpaceEditor extends Composite {

	private Text prefix;
	private Text namespace;

	public NewXMLNameSpaceEditor(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		layout.marginBottom = 0;
		setLayout(layout);
		// createControl runs inside the constructor after the layout is set, so an overriding
		// subclass runs it before its own field initializers.
		createControl(this);
	}

	protected void createControl(Composite parent) {
		WidgetUtils widgetUtils = new WidgetUtils();
		prefix =  widgetUtils.<Text>createComponentWithLabel(Text.class, parent, "Prefix","Prefix", SWT.BORDER);
		namespace =  widgetUtils.<Text>createComponentWithLabel(Text.class, parent, "Namespace","Namespace", SWT.BORDER);
	}

	public Text getPrefix() {
		return prefix;
	}

	public void setPrefix(Text prefix) {
		this.prefix = prefix;
	}

	public Text getNamespace() {
		return namespace;
	}

	public void setNamespace(Text namespace) {
		this.namespace = namespace;
	}

}
